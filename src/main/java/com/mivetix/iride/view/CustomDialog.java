/*
 * Shows a caller-built view as a dialog by adding it straight to the WindowManager instead of
 * using Android's Dialog class. The public show methods check the context. Then createDialog asks
 * the CustomDialogBuilder for its view, wraps it in a DialogWindow built from the dialog frame
 * layout, and hands the builder a CustomDialogInterface bound to that window. Only after that is
 * the window added to the screen. Closing always goes through hideDialog, which animates, removes
 * the window and fires the dismiss or cancel listener. One LayoutInflater is cached statically
 * from the first context that shows a dialog.
 */
package com.mivetix.iride.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mivetix.iride.R;

public class CustomDialog {
    private static final String TAG = "Custom Dialog";

    /**
     * Set lazily by the private showDialog and reused for every later dialog. DialogWindow's
     * constructor reads it, so it must already be set when a window is built.
     */
    private static LayoutInflater mLayoutInflater;

    /**
     * Per-dialog options. A new instance has both flags false, whereas passing null params makes
     * DialogWindow use true for both.
     */
    public static class BuilderParams {

        /**
         * When true, releasing the back key cancels the dialog.
         */
        private boolean mCloseable;
        /**
         * When true, the show and dismiss animations play.
         */
        private boolean mUsedAnimation;

        public BuilderParams setCloseable(boolean state) {
            mCloseable = state;
            return this;
        }

        public BuilderParams setUsedAnimation(boolean state) {
            mUsedAnimation = state;
            return this;
        }
    }

    /**
     * Given to the builder in onBuildComplete so its view can register listeners and close the
     * dialog. dismiss and cancel differ only in which listener fires.
     */
    public interface CustomDialogInterface {
        void setDismissListener(DismissListener l);

        void setCancelListener(CancelListener l);

        void dismiss();

        void cancel();
    }

    /**
     * createView runs first, with the shared inflater. onBuildComplete then gets that same view
     * after the window is built but before it is shown.
     */
    public interface CustomDialogBuilder {
        View createView(LayoutInflater inflater);

        void onBuildComplete(View customView, CustomDialogInterface intf);
    }

    /**
     * The root view added to the window manager. It holds the inflated frame with the caller's
     * content and tracks whether closing has begun.
     */
    private static class DialogWindow extends FrameLayout {
        /**
         * Action codes for hideDialog, which pick the listener to notify.
         */
        public static final int ACTION_DISMISS = 0;
        public static final int ACTION_CANCEL = 1;

        private WindowManager mWindowManager;
        /**
         * True for a phone-type system window on the application context, false for an ordinary
         * application window.
         */
        private boolean mOverlay;
        private Context mContext;
        private FrameLayout mBackgroundPanel;
        private FrameLayout mContent;
        private CancelListener mCancelListener;
        private DismissListener mDismissListener;

        private boolean mCloseable;
        private boolean mUsedAnimation;
        /**
         * Set by the first hideDialog and never cleared, so the dialog closes and notifies a
         * listener only once.
         */
        private boolean mClosing;

        public DialogWindow(Context context, View view, BuilderParams params,
                            boolean overlay) {
            super(context);

            mWindowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            mContext = context;
            mOverlay = overlay;
            // Null params fall back to closeable and animated.
            if (params != null) {
                mCloseable = params.mCloseable;
                mUsedAnimation = params.mUsedAnimation;
            } else {
                mCloseable = true;
                mUsedAnimation = true;
            }

            // Inflated without a parent using the static inflater. The caller's view goes into the
            // content panel, and the frame becomes this view's only child.
            RelativeLayout frame = (RelativeLayout) mLayoutInflater.inflate(
                    R.layout.custom_dialog_frame, null);

            mBackgroundPanel = (FrameLayout) frame
                    .findViewById(R.id.custom_dialog_background_panel);
            mContent = (FrameLayout) frame
                    .findViewById(R.id.custom_dialog_content);

            mContent.addView(view);

            addView(frame);
        }

        public void show() {
            // Exceptions from adding the window or loading animations are caught here and never
            // reach the caller.
            try {
                if (mOverlay) {
                    // NOT_TOUCH_MODAL passes touches outside the dialog to the windows behind it,
                    // and WATCH_OUTSIDE_TOUCH still reports them to this window.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            PixelFormat.TRANSLUCENT);
                    mWindowManager.addView(DialogWindow.this, params);
                } else {
                    // With no flags the window takes focus, so it receives the back key handled in
                    // dispatchKeyEvent.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSLUCENT);
                    mWindowManager.addView(DialogWindow.this, params);
                }

                if (mUsedAnimation) {
                    Animation contentAnimation = AnimationUtils.loadAnimation(
                            mContext, R.anim.animation_show_content);
                    Animation backgroundAnimation = AnimationUtils
                            .loadAnimation(mContext,
                                    R.anim.animation_show_background_panel);

                    // Content and background panel animate separately, each with its own animation
                    // resource.
                    mContent.startAnimation(contentAnimation);
                    mBackgroundPanel.startAnimation(backgroundAnimation);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Errors from removeView, such as a view that is no longer attached, are ignored.
         */
        private void destroyDialog() {
            try {
                mWindowManager.removeView(DialogWindow.this);
            } catch (Exception e) {
            }
        }

        /**
         * With animation, the window is removed only when the animation ends, but the listener is
         * called at once. Without animation, the window is removed before the listener runs.
         */
        public void hideDialog(final int action) {
            if (!mClosing) {
                mClosing = true;

                if (mUsedAnimation) {
                    Animation animation = AnimationUtils.loadAnimation(mContext,
                            R.anim.animation_dismiss);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            destroyDialog();
                        }
                    });

                    // Animates the frame looked up by id rather than this view.
                    RelativeLayout frame = (RelativeLayout) findViewById(R.id.custom_dialog_frame);
                    frame.startAnimation(animation);
                } else {
                    destroyDialog();
                }

                // Action values other than the two constants close the dialog without notifying
                // anyone.
                switch (action) {
                    case ACTION_DISMISS:
                        if (mDismissListener != null)
                            mDismissListener.onDismiss();
                        break;
                    case ACTION_CANCEL:
                        if (mCancelListener != null)
                            mCancelListener.onCancel();
                        break;
                }
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent keyEvent) {
            // Once closing has begun, every key is consumed, so the content receives no input
            // during the exit animation.
            if (mClosing)
                return true;
            // Only the release of the back key cancels. A non-closeable dialog passes back presses
            // on to its children.
            if (mCloseable) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    hideDialog(ACTION_CANCEL);
                    return true;
                }
            }
            return super.dispatchKeyEvent(keyEvent);
        }
    }

    private static void createDialog(Context context, CustomDialogBuilder builder,
                                     BuilderParams params, boolean overlay) {
        View view = builder.createView(mLayoutInflater);
        final DialogWindow dialogWindow = new DialogWindow(context, view, params,
                overlay);

        // The listener setters write straight into the window's fields, so they can be set or
        // replaced at any point before the dialog closes.
        builder.onBuildComplete(view, new CustomDialogInterface() {

            @Override
            public void setDismissListener(DismissListener l) {
                dialogWindow.mDismissListener = l;
            }

            @Override
            public void setCancelListener(CancelListener l) {
                dialogWindow.mCancelListener = l;
            }

            @Override
            public void dismiss() {
                dialogWindow.hideDialog(DialogWindow.ACTION_DISMISS);
            }

            @Override
            public void cancel() {
                dialogWindow.hideDialog(DialogWindow.ACTION_CANCEL);
            }
        });

        // Shown only after onBuildComplete, so the builder has attached its listeners before the
        // dialog is visible.
        dialogWindow.show();
    }

    /**
     * Overlay dialogs are built on the application context. Non-overlay dialogs need an Activity,
     * because an application-type window needs an activity's window token; any other context
     * throws IllegalStateException.
     */
    private static void showDialog(Context context, CustomDialogBuilder builder, BuilderParams params,
                                   boolean overlay) {
        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (overlay) {
            createDialog(context.getApplicationContext(), builder, params, true);
        } else {
            if (context instanceof Activity) {
                createDialog(context, builder, params, false);
            } else {
                throw new IllegalStateException("context is not instance of Activity");
            }
        }
    }

    /**
     * params may be null, which makes the dialog closeable and animated.
     */
    public static void showDialog(Context context, CustomDialogBuilder builder, BuilderParams params) {
        showDialog(context, builder, params, false);
    }

    /**
     * Shows a closeable, animated dialog that must be tied to an Activity.
     */
    public static void showDialog(Context context, CustomDialogBuilder builder) {
        showDialog(context, builder, null, false);
    }

    /**
     * Shows a system overlay that is not tied to the given context's activity.
     */
    public static void showOverlayDialog(Context context, CustomDialogBuilder builder, BuilderParams params) {
        showDialog(context, builder, params, true);
    }

    public static void showOverlayDialog(Context context, CustomDialogBuilder builder) {
        showDialog(context, builder, null, true);
    }

    public interface DismissListener {
        void onDismiss();
    }

    public interface CancelListener {
        void onCancel();
    }

}
