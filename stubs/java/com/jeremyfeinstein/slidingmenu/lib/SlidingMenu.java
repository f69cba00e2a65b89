/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), written for this project from its callers;
 * not the library's code. A FrameLayout holding a menu (left), a secondary menu (right) and
 * the content above them. Showing a menu slides the content aside. Touch: a horizontal swipe opens a menu
 * (TOUCHMODE_FULLSCREEN anywhere, TOUCHMODE_MARGIN from the edges only); while a menu shows, a tap on the content
 * or any swipe closes it. The secondary shadow is kept as a value only.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0, LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0, TOUCHMODE_FULLSCREEN = 1, TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    private static final int CONTENT = 0, MENU = 1, SECONDARY = 2;

    private final FrameLayout mMenu, mSecondary, mAbove;
    private int mMode = LEFT, mTouchMode = TOUCHMODE_MARGIN;
    private int mBehindOffset, mBehindWidth;
    private int mShowing = CONTENT;
    private int mSecondaryShadowDrawable;
    private float mDownX, mDownY;
    private boolean mSwiping;

    public SlidingMenu(Context context) {
        super(context);
        mMenu = addPane();
        mSecondary = addPane();
        mAbove = addPane();
        mAbove.setVisibility(VISIBLE);
        layoutPanes();
    }

    private FrameLayout addPane() {
        FrameLayout pane = new FrameLayout(getContext());
        pane.setVisibility(INVISIBLE);
        addView(pane, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return pane;
    }

    /** Moves the activity's content (SLIDING_CONTENT) above the menus and puts this view in its place. Call it after setContentView. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is never read here, so the activity's content is always moved as with
        // SLIDING_CONTENT. SlidingMenu instead throws for a style other than SLIDING_WINDOW or
        // SLIDING_CONTENT, and with SLIDING_WINDOW it moves the window decor's child rather than
        // the content.
        ViewGroup host = (ViewGroup) activity.findViewById(android.R.id.content);
        while (host.getChildCount() > 0) {
            View child = host.getChildAt(0);
            host.removeViewAt(0);
            mAbove.addView(child);
        }
        host.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        fill(mMenu, layoutRes);
    }

    public void setSecondaryMenu(int layoutRes) {
        fill(mSecondary, layoutRes);
    }

    private void fill(FrameLayout pane, int layoutRes) {
        pane.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, pane, true);
    }

    public void setMode(int mode) {
        // Any int is stored here without a check, whereas SlidingMenu rejects a mode other than
        // LEFT, RIGHT or LEFT_RIGHT with an exception.
        mMode = mode;
        if (mShowing == SECONDARY && mode != LEFT_RIGHT) {
            showContent(false);
        }
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchMode = touchMode;
    }

    public void setBehindOffset(int px) {
        mBehindOffset = px;
        mBehindWidth = 0;
        layoutPanes();
    }

    public void setBehindOffsetRes(int dimenRes) {
        setBehindOffset(getResources().getDimensionPixelSize(dimenRes));
    }

    public void setBehindWidth(int px) {
        mBehindWidth = px;
        layoutPanes();
    }

    public void setSecondaryShadowDrawable(int drawableRes) {
        mSecondaryShadowDrawable = drawableRes;
    }

    public boolean isMenuShowing() {
        return mShowing != CONTENT;
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        slide(MENU, animate);
    }

    /** Only in mode LEFT_RIGHT, the one with a secondary menu. */
    public void showSecondaryMenu() {
        if (mMode == LEFT_RIGHT) {
            slide(SECONDARY, true);
        }
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        slide(CONTENT, animate);
    }

    private void layoutPanes() {
        mMenu.setLayoutParams(paneParams(false));
        mSecondary.setLayoutParams(paneParams(true));
    }

    private LayoutParams paneParams(boolean right) {
        int width = mBehindWidth > 0 ? mBehindWidth : LayoutParams.MATCH_PARENT;
        LayoutParams lp = new LayoutParams(width, LayoutParams.MATCH_PARENT, right ? Gravity.RIGHT : Gravity.LEFT);
        if (mBehindWidth <= 0) {
            if (right) {
                lp.leftMargin = mBehindOffset;
            } else {
                lp.rightMargin = mBehindOffset;
            }
        }
        return lp;
    }

    private int menuWidth() {
        return mBehindWidth > 0 ? mBehindWidth : Math.max(0, getWidth() - mBehindOffset);
    }

    /** Slides the content so the given pane (CONTENT, MENU, SECONDARY) shows; menus not shown are hidden. */
    private void slide(int which, boolean animate) {
        mShowing = which;
        if (which != CONTENT) {
            mMenu.setVisibility(which == MENU ? VISIBLE : INVISIBLE);
            mSecondary.setVisibility(which == SECONDARY ? VISIBLE : INVISIBLE);
        }
        float x = which == CONTENT ? 0 : (which == SECONDARY ? -menuWidth() : menuWidth());
        Runnable end = new Runnable() {
            @Override
            public void run() {
                if (mShowing == CONTENT) {
                    mMenu.setVisibility(INVISIBLE);
                    mSecondary.setVisibility(INVISIBLE);
                }
            }
        };
        mAbove.animate().cancel();
        if (animate) {
            mAbove.animate().translationX(x).setDuration(250).withEndAction(end);
        } else {
            mAbove.setTranslationX(x);
            end.run();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mShowing != CONTENT) {
            slide(mShowing, false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            float left = mAbove.getTranslationX();
            // a touch on the slid-aside content is taken: it closes the menu
            return mShowing != CONTENT && mDownX >= left && mDownX <= left + getWidth();
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && canSwipe()) {
            float dx = Math.abs(ev.getX() - mDownX);
            mSwiping = dx > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && dx > 2 * Math.abs(ev.getY() - mDownY);
        }
        return mSwiping;
    }

    private boolean canSwipe() {
        float margin = 48 * getResources().getDisplayMetrics().density;
        return mShowing != CONTENT || mTouchMode == TOUCHMODE_FULLSCREEN
                || (mTouchMode == TOUCHMODE_MARGIN && (mDownX < margin || mDownX > getWidth() - margin));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mSwiping) {
            onInterceptTouchEvent(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - mDownX;
            if (mShowing != CONTENT) {
                showContent();
            } else if (mSwiping && dx > 0) {
                showMenu();
            } else if (mSwiping && dx < 0) {
                showSecondaryMenu();
            }
        }
        return true;
    }
}
