/*
 * Stand-in for android-wheel's WheelViewAdapter (kankan.wheel.widget.adapters), written for this project from its
 * callers; not the library's code.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
    int getItemsCount();

    /** The row view of item index. */
    View getItem(int index, View convertView, ViewGroup parent);

    /** A blank row of the same size, shown above the first and below the last item. */
    View getEmptyItem(View convertView, ViewGroup parent);
}
