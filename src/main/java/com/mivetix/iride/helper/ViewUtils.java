/*
 * Reports whether a fragment or activity can still be used: an activity must be non-null and not
 * finishing, and a fragment must also be neither removing nor detached.
 */
package com.mivetix.iride.helper;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class ViewUtils {

    public static boolean isActivityAlive(Fragment fragment) {
        if (fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {
            return isActivityAlive(fragment.getActivity());
        }

        return false;
    }

    public static boolean isActivityAlive(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            return true;
        } else {
            return false;
        }
    }

}
