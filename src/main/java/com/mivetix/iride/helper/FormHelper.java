package com.mivetix.iride.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.mivetix.iride.R;

/**
 * Static helpers for forms: alert and confirmation dialogs, toasts, the keyboard, the custom
 * action bar header and reading edit fields.
 */
public class FormHelper {

    /** The shortest password accepted ("Password must be at least 6 characters"). */
    public static final int MIN_PASSWORD_LENGTH = 6;

    public static void alert(Context context, String message) {
        alert(context, null, message, null);
    }

    public static void alert(Context context, int messageId) {
        alert(context, null, context.getString(messageId), null);
    }

    public static void alert(Context context, int titleId, int messageId) {
        alert(context, context.getString(titleId), context.getString(messageId), null);
    }

    public static void alert(Context context, String message, Runnable onOk) {
        alert(context, null, message, onOk);
    }

    public static void alert(Context context, String title, String message) {
        alert(context, title, message, null);
    }

    /**
     * Shows a message with an OK button. With a Runnable the dialog can only be closed with OK,
     * so the Runnable always runs.
     *
     * @param title null for a dialog without a title
     * @param onOk  run when OK is pressed; may be null
     */
    public static void alert(Context context, String title, String message, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(onOk == null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed before onOk runs, so onOk may open another dialog or finish the
                // activity.
                dialog.dismiss();
                if (onOk != null) {
                    onOk.run();
                }
            }
        });
        builder.show();
    }

    public static void confirmationAlert(Context context, String message, Runnable onConfirm) {
        confirmationAlert(context, null, message, onConfirm);
    }

    public static void confirmationAlert(Context context, int titleId, int messageId, Runnable onConfirm) {
        confirmationAlert(context, context.getString(titleId), context.getString(messageId), onConfirm);
    }

    /**
     * Asks a yes/no question; onConfirm runs only on Yes, No just closes the dialog.
     */
    private static void confirmationAlert(Context context, String title, String message,
                                          final Runnable onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // onConfirm is run without a null check, so callers must pass one.
                onConfirm.run();
            }
        });
        // No, back or a touch outside the dialog close it without running onConfirm.
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    public static void showShortToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Hides the soft keyboard of the activity's focused view, or of its window when nothing has
     * focus.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view, the decor view's window token still lets the keyboard be hidden.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Replaces the action bar's title and home icon with the given header view, stretched across
     * the bar.
     */
    public static void setFormHeader(ActionBar actionBar, View header) {
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(header, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The field's text without leading and trailing spaces.
     */
    public static String textFromEdit(EditText editText) {
        // A field holding only spaces gives "".
        return editText.getText().toString().trim();
    }

    public static boolean isPasswordValid(String password) {
        // The length is taken as given, so spaces count. Null or "abcde" (5) fails, "abcdef"
        // passes.
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }
}
