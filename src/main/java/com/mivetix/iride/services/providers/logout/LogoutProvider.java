/*
 * Logs the user out from any screen. The three-argument logout calls the cleanup methods of
 * ActionQueue, VehicleFilter, SessionManager, ConsumerSession and TransportationJsonClient. Unless
 * the context is already the login activity, it then finishes the current activity and opens
 * LoginActivity. Last, it shows an optional toast, destroys the HTTP client provider and
 * disconnects the web socket client if one exists.
 */
package com.mivetix.iride.services.providers.logout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mivetix.iride.activities.LoginActivity;
import com.mivetix.iride.helper.ActionQueue;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.SessionManager;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.runtime.VehicleFilter;
import com.mivetix.iride.services.TransportationJsonClient;
import com.mivetix.iride.services.WebSocketHelper;
import com.mivetix.iride.services.http.HttpClientProvider;

public class LogoutProvider {

    private static final String TAG = "Logout Provider";

    private LogoutProvider(){

    }

    public static void logout(Context context){
        // Logs out silently, with no message and no toast.
        logout(context, null, false);
    }

    public static void logout(Context context, String message){
        // Shows the message as a toast, but only if it is non-empty.
        logout(context, message, true);
    }

    public static void logout(Context context, String text, boolean showToast) {
        ActionQueue.cleanQueue();
        VehicleFilter.reset();
        SessionManager session = new SessionManager(context);
        session.logoutUser();
        ConsumerSession.clearConsumerSession();
        TransportationJsonClient.logout();
        // Skips the restart when already on the login screen, so LoginActivity is not stacked on
        // top of itself.
        if (!(context instanceof LoginActivity)) {
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK lets a non-Activity context start the activity. CLEAR_TOP drops any
            // activities above an existing login activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        // A null or empty text shows nothing, even when showToast is true.
        if (showToast && text != null && text.length() > 0) {
            FormHelper.showLongToast(context, text);
        }
        HttpClientProvider.destroy();
        if(WebSocketHelper.getmClient() != null)
            WebSocketHelper.getmClient().disconnectClient();
    }
}
