package com.mivetix.iride.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mivetix.iride.R;
import com.mivetix.iride.fragments.MenuFragment;
import com.mivetix.iride.fragments.NewRideFragment;

/**
 * Main screen after login: the menu slides from the left behind the content, which starts with
 * a new ride. The fragments switch the content through switchContent and switchMapContent.
 */
public class HomeActivity extends SherlockFragmentActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        // The menu opens only on a drag from the screen edge, so drags elsewhere reach the
        // content.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setMenu(R.layout.menu_frame);
        // The content slides aside and the menu lies behind it.
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, new MenuFragment())
                .replace(R.id.content_frame, new NewRideFragment())
                .commit();
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    /** Shows the fragment as the content and closes the menu. */
    public void switchContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commitAllowingStateLoss();
        mSlidingMenu.showContent();
    }

    /** Shows the current ride's map in place of the content. */
    public void switchMapContent(Fragment fragment) {
        // Same as switchContent, so the menu closes here too.
        switchContent(fragment);
    }
}
