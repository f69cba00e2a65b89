/*
 * Shows one modal dialog offering to charge a tip for a booking, with an Accept button that counts
 * down and accepts by itself when the timer finishes. Only one dialog exists at a time: the static
 * mDialog blocks new ones until onReject clears it. Accepting first closes the dialog through
 * onReject, then submits the charge with a progress spinner and shows a thank-you or the error
 * message.
 */
package com.mivetix.iride.services.providers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mivetix.iride.R;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.MyCountDownTimer;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;

import java.text.NumberFormat;

import org.json.JSONObject;

public class TipsAlertProvider {

    /**
     * 30000 / 1000 = 30 is the count handed to MyCountDownTimer, with one tick per 1000 ms.
     */
    private static final int TIMEOUT = 30 * 1000;
    private static final int INTERVAL = 1 * 1000;

    /**
     * With a counter of 12 the Accept button reads "Accept (12)".
     */
    private static final String ACCEPT_BUTTON_TEXT_TEMPLATE = "Accept (%d)";

    /**
     * Non-null while a dialog is showing; this is what turns later calls into no-ops.
     */
    private static Dialog mDialog;

    public static void showTipsAlert(Context context, final String confirmationNumber, final double tips) {
        // A call made while a dialog is open is ignored, and its confirmation number and tip
        // amount are dropped.
        if (mDialog == null) {
            mDialog = new Dialog(context) {

                private MyCountDownTimer mTimer;
                private Button mAcceptButton;

                private Button mRejectButton;

                private void onAccept() {
                    // Closing first stops the timer, so it cannot fire onAccept a second time, and
                    // clears mDialog so a new dialog can be shown later.
                    onReject();
                    ProgressService.showProgress(context, context.getString(R.string.please_wait));
                    TransportationJsonClientUsage.submitCharges(context, tips, confirmationNumber, 
                    		new TransportationJsonResponseHandler.TransportationCallback() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            ProgressService.dismissProgress("ShowTips1");
                            FormHelper.alert(context,"Thanks!","You are very generous");
                        }

                        @Override
                        public void onFailure(String message) {
                        	ProgressService.dismissProgress("ShowTips2");
                            FormHelper.alert(context,message);
                        }

                    });
                }

                // Shared close path for Reject, Accept and timeout; clearing the static field is
                // what allows the next showTipsAlert call to build a dialog.
                private void onReject() {
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mDialog = null;
                    this.dismiss();
                }

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    setContentView(R.layout.tips_dialog);
                  
                    TextView bodyTextView = (TextView) findViewById(R.id.text_tips_value);
                    // Uses the default locale's currency format, e.g. 2.5 shows as "$2.50" in a US
                    // locale.
                    bodyTextView.setText(NumberFormat.getCurrencyInstance().format(tips));

                    // The timer is created before mAcceptButton is assigned below; onTick uses
                    // that button, so start() is called only at the end of onCreate.
                    mTimer = new MyCountDownTimer(TIMEOUT / INTERVAL, INTERVAL) {

                        @Override
                        public void onTick(int counter) {
                            String acceptText = String
                                    .format(ACCEPT_BUTTON_TEXT_TEMPLATE, counter);
                            mAcceptButton.setText(acceptText);
                        }

                        @Override
                        public void onFinish() {
                            // Cleared first so the onReject reached through onAccept does not
                            // cancel a timer that has already finished.
                            mTimer = null;
                            onAccept();
                        }
                    };

                    mAcceptButton = (Button) findViewById(R.id.button_accept);
                    mAcceptButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onAccept();
                        }
                    });

                    mRejectButton = (Button) findViewById(R.id.button_reject);
                    mRejectButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onReject();
                        }
                    });

                    mTimer.start();
                }
            };

            // Not cancelable, so the back button does not close it; only Accept, Reject or the
            // timeout do, and each of those clears mDialog.
            mDialog.setCancelable(false);
            mDialog.show();
        }   
    }
}
