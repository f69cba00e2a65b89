package com.mivetix.iride.view;

import android.view.View;

/**
 * Static helpers for views.
 */
public class Common {

    /**
     * Sets the drawable with the given id as the view's background. The new background may change
     * the view's padding, so callers set it again afterwards.
     */
    public static void setBackgroundDrawable(View view, int drawableId) {
        // This replaces any background set before, including one given in the layout.
        view.setBackgroundResource(drawableId);
    }
}
