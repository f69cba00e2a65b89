/*
 * Stand-in for UIPicker's PickerUIListView (com.dpizarro.uipicker.library.picker), written for this project from
 * its callers; not the library's code. A plain ListView of strings telling a listener which item was clicked.
 */
package com.dpizarro.uipicker.library.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class PickerUIListView extends ListView {

    public interface PickerUIItemClickListener {
        /** which: the clicked row's position in the list view; position: the item's index in the items set. */
        void onItemClickItemPickerUI(int which, int position, String valueResult);
    }

    public PickerUIListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(Context context, List<String> items) {
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
    }

    public void setOnClickItemPickerUIListener(final PickerUIItemClickListener listener) {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClickItemPickerUI(position, position, (String) parent.getItemAtPosition(position));
            }
        });
    }
}
