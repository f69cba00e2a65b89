/*
 * Base fragment that offers reflective creation and key hooks; the hooks report keys as not
 * handled until a subclass overrides them.
 */
package com.mivetix.iride.fragments;

import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragment;

public class BasicFragment extends SherlockFragment {
    /**
     * Requires a public no-argument constructor; any failure returns null.
     */
    public static BasicFragment getInstance(Class<? extends BasicFragment> fragment) {
        try {
            return fragment.newInstance();
        } catch (Exception ignored) {
        }
        return null;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
