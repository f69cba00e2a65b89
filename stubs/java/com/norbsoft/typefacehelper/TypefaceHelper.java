/*
 * Stand-in for TypefaceHelper (com.norbsoft.typefacehelper), written for this project from its callers; not the
 * library's code. Gives every TextView in a view tree the collection's typeface for the style it has now. Before
 * init, and for a null view, it does nothing.
 */
package com.norbsoft.typefacehelper;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceHelper {
    private static TypefaceCollection sCollection;

    public static void init(TypefaceCollection collection) {
        sCollection = collection;
    }

    public static void typeface(Activity activity) {
        typeface(activity.getWindow().getDecorView());
    }

    public static <V extends View> V typeface(V view) {
        if (sCollection == null || view == null) {
            return view;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            int style = textView.getTypeface() == null ? Typeface.NORMAL : textView.getTypeface().getStyle();
            Typeface typeface = sCollection.get(style);
            if (typeface != null) {
                // the style is passed on so the view keeps it for the next call
                textView.setTypeface(typeface, style);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                typeface(group.getChildAt(i));
            }
        }
        return view;
    }
}
