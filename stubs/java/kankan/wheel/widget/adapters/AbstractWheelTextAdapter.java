/*
 * Stand-in for android-wheel's AbstractWheelTextAdapter (kankan.wheel.widget.adapters), written for this project
 * from its callers; not the library's code. Rows are inflated from itemResource; the text goes into the TextView
 * itemTextResource (0: the row itself is the TextView).
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    protected Context context;
    private final int mItemResource;
    private int mItemTextResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        mItemResource = itemResource;
        mItemTextResource = itemTextResource;
    }

    public void setItemTextResource(int itemTextResource) {
        mItemTextResource = itemTextResource;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        return row(getItemText(index), convertView, parent);
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return row("", convertView, parent);
    }

    private View row(CharSequence text, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(mItemResource, parent, false);
        TextView textView = (TextView) (mItemTextResource == 0 ? view : view.findViewById(mItemTextResource));
        // Text only; the library's adapter also sets its text colour and size.
        textView.setText(text);
        return view;
    }
}
