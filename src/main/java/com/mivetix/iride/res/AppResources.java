/*
 * Non-instantiable holder of shared constants: a line width in density-independent pixels, and
 * string keys each prefixed with the class name so they stay distinct from other keys.
 */
package com.mivetix.iride.res;

public class AppResources {

    private AppResources() {
    }

    public static final float POLYLINE_WIDTH_DP = 2.5f;

    public static final String EXTRA_CALENDAR = "AppResources.EXTRA_CALENDAR";
    public static final String EXTRA_PROMO_CODE = "AppResources.EXTRA_PROMO_CODE";
    public static final String EXTRA_PROMO_MESSAGE = "AppResources.EXTRA_PROMO_MESSAGE";
    public static final String EXTRA_COMMENTS = "AppResources.EXTRA_COMMENTS";
    public static final String EXTRA_RIDE = "AppResources.EXTRA_RIDE";
    public static final String EXTRA_UPCOMING_BOOL = "AppResources.EXTRA_UPCOMING_BOOL";

}
