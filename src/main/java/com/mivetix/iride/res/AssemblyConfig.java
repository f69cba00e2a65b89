/*
 * Exposes feature switches, most of them read from boolean resources through the ResourcesStorage
 * cache, so each is looked up once per process and then served from memory. One switch,
 * carSupportsRideLater, is instead a mutable static that starts true, can be changed at run time
 * and is shared process-wide.
 */
package com.mivetix.iride.res;

import android.content.Context;

import com.mivetix.iride.R;

public class AssemblyConfig {

    private static final String TAG = "Assembly Config";

    /**
     * Public as well as wrapped by accessors, so it can be written either way.
     */
    public static boolean carSupportsRideLater = true;

    public static boolean isCarSupportsRideLater() {
        return carSupportsRideLater;
    }

    public static void setCarSupportsRideLater(boolean carSupportsRideLater) {
        AssemblyConfig.carSupportsRideLater = carSupportsRideLater;
    }

    public static boolean showRegisterButton(Context c) {
        return ResourcesStorage.getBoolean(c, R.bool.show_register_button);
    }

    public static boolean canUsePromoCode(Context c) {
        return ResourcesStorage.getBoolean(c, R.bool.can_use_promo_code);
    }

    public static boolean showCurrentRide(Context c) {
        return ResourcesStorage.getBoolean(c, R.bool.show_current_ride);
    }

    public static boolean forceAllowRideNow(Context c) {
        // True only when the resource flag is set and carSupportsRideLater is still true, so
        // clearing the static turns this off whatever the resource says.
        return ResourcesStorage.getBoolean(c, R.bool.force_allow_ride_now) && carSupportsRideLater;
    }

    public static boolean showInvoiceButton(Context c) {
        return ResourcesStorage.getBoolean(c, R.bool.show_invoice_botton);
    }

    public static boolean canMoveMap(Context c) {
        return ResourcesStorage.getBoolean(c, R.bool.allowMapScrollingSelections);
    }

    public static boolean switchBrokeredReserved(Context c) {
        return ResourcesStorage.getBoolean(c, R.bool.switchBrokeredToReserved);
    }

    public static boolean showRegistrationCodeField(Context c) {
        return ResourcesStorage.getBoolean(c, R.bool.showRegistrationCodeField);
    }

    public static boolean isMultiAccountLoginEnabled(Context c) {
        return ResourcesStorage.getBoolean(c, R.bool.enableMultiAccountLogin);
    }

    public static boolean enableAppsFlyerSDK(Context c) {
        return ResourcesStorage.getBoolean(c, R.bool.enableAppsFlyerSDK);
    }

}
