package com.mivetix.iride.helper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows one progress dialog at a time: a new one closes the one still showing, and
 * dismissProgress closes whichever is showing.
 */
public class ProgressService {

    private static final String TAG = "ProgressService";

    /**
     * This is the one dialog that dismissProgress closes. It is null when none was shown or it was
     * already closed through here.
     */
    private static Dialog mDialog;

    /**
     * Builds the dialog when showProgress needs it, so it can start its work in onShow.
     */
    public interface ProgressFactory {
        XProgressDialog buildProgressDialog(Context context);
    }

    /**
     * A progress dialog with hooks: onShow runs once it is visible, onDismiss once it is closed,
     * whether by dismissProgress, by the next showProgress or by the user.
     */
    public static abstract class XProgressDialog extends ProgressDialog {

        public XProgressDialog(Context context, String message) {
            super(context);
            setMessage(message);
            setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Forwarded so subclasses need no listener of their own. Setting another
                    // OnShowListener would replace this one.
                    XProgressDialog.this.onShow();
                }
            });
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    XProgressDialog.this.onDismiss();
                }
            });
        }

        public abstract void onShow();

        public abstract void onDismiss();
    }

    public static void showProgress(Context context, String message) {
        showProgress(context, message, true);
    }

    public static void showProgress(Context context, int messageId, boolean cancelable) {
        showProgress(context, context.getString(messageId), cancelable);
    }

    public static void showProgress(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        show(dialog, cancelable);
    }

    public static void showProgress(Context context, boolean cancelable, ProgressFactory factory) {
        // The factory's dialog is the one that dismissProgress later closes.
        show(factory.buildProgressDialog(context), cancelable);
    }

    /**
     * @param tag names the caller in the log
     */
    public static void dismissProgress(String tag) {
        Console.d(TAG, "dismissProgress " + tag);
        // The dialog is forgotten even when it is no longer showing, e.g. after the user cancelled
        // it.
        Dialog dialog = mDialog;
        mDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static void show(Dialog dialog, boolean cancelable) {
        // The dialog showing before is closed first, so at most one stays open.
        dismissProgress("replaced");
        // When cancelable is false, the back key does not close the dialog; only dismissProgress
        // or the next showProgress does.
        dialog.setCancelable(cancelable);
        mDialog = dialog;
        dialog.show();
    }
}
