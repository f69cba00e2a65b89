/*
 * Runs a three-page wizard that collects a pickup date, time and comment from
 * RideInformationFragment pages and returns them to the caller. The fragments report back through
 * the RideInformation methods, which write into the shared pickupTime and pickupComments fields;
 * setDate also moves the pager forward and refreshes the page at index 1. Moving past the last
 * page stores both values in a RESULT_OK intent and then runs airport detection behind a progress
 * dialog. On an airport pickup it opens AirlineInformationActivity with the pickup time, and the
 * activity finishes once detection completes or fails. The header back button, the home item and
 * the back key each go back one page, and on the first page they cancel and finish.
 */
package com.mivetix.iride.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mivetix.iride.R;
import com.mivetix.iride.fragments.RideInformationFragment;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.interfaces.RideInformation;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.services.detectors.AirportDetector;
import com.mivetix.iride.services.http.RequestAction;

import java.util.Calendar;
import java.util.Date;

/**
 * Each fragment the adapter creates gets this activity as its delegate, so the RideInformation
 * callbacks below are how pages write into this activity's state.
 */
public class RideInformationActivity extends SherlockFragmentActivity implements RideInformation {

    /**
     * Activity requests
     */
    public final static int REQUEST_SET_RIDE_INFORMATION = 123;

    /**
     * Number of pages to be displayed
     */
    private static final int NUM_PAGES = 3;

    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * to access previous and next wizard steps.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    /**
     * Comments from the user
     */
    private String pickupComments;

    /**
     * Starts as the current moment. setDate replaces the whole object and setTime changes only its
     * hour and minute, so a time set before the date is replaced by the new Calendar's own hour
     * and minute.
     */
    private Calendar pickupTime = Calendar.getInstance();

    /**
     * True when the chosen date is today. The default of true matches pickupTime starting at the
     * current moment, and other code reads it through isLimitTime.
     */
    private boolean limitTime = true;

    private Context context;

    /**
     * invalidateOptionsMenu in the page listener is the framework Activity method, which needs API
     * 11.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        // Set header
        View header = getLayoutInflater().inflate(R.layout.back_header, null);
        ImageButton list_btn = (ImageButton) header.findViewById(R.id.btn_list);
        // Uses the same rule as the home item and the back key: step back one page, or cancel when
        // already on page 0.
        list_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mPosition = mPager.getCurrentItem();
                if (mPosition != 0) {
                    mPager.setCurrentItem(mPosition - 1);
                } else {
                    Intent returnIntent = new Intent();
                    // A cancel carries an empty intent, so the caller gets no date or comments.
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                }
            }
        });

        context = this;


        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        // FragmentStatePagerAdapter can destroy pages that are off screen and save their state.
        // Pages may therefore be rebuilt through getItem.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Rebuilds the options menu on every page change so the menu can match the new
                // page.
                RideInformationActivity.this.invalidateOptionsMenu();
            }
        });


        // The header is set on both the support and the Sherlock action bar. The calls after it
        // hide the title, the icon and the up affordance, so only the custom header shows.
        FormHelper.setFormHeader(getSupportActionBar(), header);
        FormHelper.setFormHeader(getSherlock().getActionBar(), header);
        getSherlock().getActionBar().setDisplayShowTitleEnabled(false);
        getSherlock().getActionBar().setDisplayShowHomeEnabled(false);
        getSherlock().getActionBar().setHomeButtonEnabled(false);
        getSherlock().getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds no items of its own, but returning true lets the menu be shown.
        return true;
    }


    @Override
    public void nextSection() {
        // Fragments call this to advance. It takes the same path as the action_next menu item.
        processNext();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item behaves like the header back button.
        if (id == android.R.id.home) {
            int mPosition = mPager.getCurrentItem();
            if (mPosition != 0) {
                mPager.setCurrentItem(mPosition - 1);
            } else {
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
            return true;
        }
        if (id == R.id.action_next) {
            processNext();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void detectAirport(final Calendar mPickupTime) {
        // Closes any progress dialog that is already open before the detection dialog is shown.
        ProgressService.dismissProgress("ria detectAirport");
        ProgressService.showProgress(this, false, new ProgressService.ProgressFactory() {
            @Override
            public ProgressService.XProgressDialog buildProgressDialog(final Context context) {
                return new ProgressService.XProgressDialog(context, "Detecting airport...") {
                    private RequestAction mAction;

                    @Override
                    public void onShow() {
                        // The request starts only once the dialog is visible and uses the pickup
                        // location held in ConsumerSession. Keeping it in mAction lets a dismissal
                        // interrupt it.
                        mAction = AirportDetector.detectAirport(ConsumerSession.getmPickupLocation(),
                                new AirportDetector.Callback() {
                                    @Override
                                    public void onDetectionCompleted(boolean airport) {
                                        ProgressService.dismissProgress("RideInfo1");

                                        if (airport) {

                                            //if time is null for some reason...
                                            Date time = new Date();
                                            // Falls back to the current time. processNext always
                                            // passes the field, so this case arises only if
                                            // setDate was given null.
                                            if (mPickupTime != null) {
                                                time = mPickupTime.getTime();
                                                Console.wtf("RideInfoActivity", "time = " + time.toString());
                                            }
                                            else {
                                                Console.wtf("RideInfoActivity", "time = null");
                                            }

                                            Intent i = new Intent(RideInformationActivity.this, AirlineInformationActivity.class);
                                            // The extra carries a Date rather than the Calendar.
                                            i.putExtra(AirlineInformationActivity.PICKUP_TIME, time);
                                            // This activity finishes right after the launch, so
                                            // the airline screen's result never returns here.
                                            startActivityForResult(i, AirlineInformationActivity.REQUEST_SET_AIRPORT_INFORMATION);
                                            // Both outcomes finish the activity, so the caller
                                            // receives the RESULT_OK data that processNext set
                                            // before detection started.
                                            finish();
                                        } else {
                                            //not an airport pickup
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                        // The progress dialog is closed first so the alert is not
                                        // hidden behind it.
                                        ProgressService.dismissProgress("RideInfo2");
                                        // On failure an alert is shown, and its OK finishes the
                                        // activity without airline information.
                                        FormHelper.alert(RideInformationActivity.this, message, new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        });
                                    }
                                });
                    }

                    @Override
                    public void onDismiss() {
                        // Closing the dialog in any way cancels the detection request that is
                        // still outstanding.
                        mAction.interruptRequest();
                    }

                };
            }
        });
    }

    /**
     * On the last page the result is set before detectAirport, whose callback finishes the
     * activity once detection completes. On earlier pages the pager just moves one page forward.
     */
    private void processNext() {

        // With NUM_PAGES at 3, index 2 gives 2 + 1 == 3, so it is the last page. Indexes 0 and 1
        // only advance the pager.
        if (mPager.getCurrentItem() + 1 == NUM_PAGES) {
            Intent returnIntent = new Intent();
            // The keys are these literal strings, so the caller must read the extras with the same
            // text. The Calendar travels as a Serializable extra.
            returnIntent.putExtra("AppResources.EXTRA_CALENDAR", pickupTime);
            returnIntent.putExtra("AppResources.EXTRA_COMMENTS", pickupComments);
            Console.wtf("RideInfoActivity", "putting comments:" + pickupComments);
            Console.wtf("RideInfoActivity", "putting PU time:" + pickupTime.toString());
            // The result is set before detection so it is already in place however the activity
            // ends.
            setResult(RESULT_OK, returnIntent);
            detectAirport(pickupTime);
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem()+1);
        }

    }

    @Override
    public void setTime(int hour, int minute) {
        // Seconds and milliseconds keep whatever the calendar already held.
        pickupTime.set(Calendar.HOUR_OF_DAY, hour);
        pickupTime.set(Calendar.MINUTE, minute);
    }

    @Override
    public void setComments(String comment) {
        pickupComments = comment;
    }

    @Override
    public void setDate(Calendar date) {
        // The field now holds the caller's Calendar object itself, so later setTime calls change
        // that same object.
        pickupTime = date;

        Calendar now = Calendar.getInstance();

        // For example, if today is 5 March, a date of 5 March in the same year gives true. 6
        // March, or 5 March in a different year, gives false.
        limitTime = pickupTime.get(Calendar.YEAR) == now.get(Calendar.YEAR) && pickupTime.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);

        // Choosing a date advances the pager by itself, so the date page does not need to call
        // nextSection.
        mPager.setCurrentItem(mPager.getCurrentItem()+1);
        //next fragment is a RideInfoTimeFragment
        //refresh that fragment
        RideInformationFragment f = (RideInformationFragment) mPagerAdapter.instantiateItem(mPager, 1);
        // instantiateItem returns the fragment at index 1, and the null checks skip the refresh
        // until that fragment has a view. The refresh checks the time against the new date and
        // limitTime.
        if (f != null && f.getView() != null) {
            f.checkTimeIsValid();
            f.setDateText();
        }

        Console.wtf("RideInfoActivity", "time @ setDate = " + pickupTime.toString());
    }

    public boolean isLimitTime() {
        return limitTime;
    }

    public void setLimitTime(boolean limitTime) {
        this.limitTime = limitTime;
    }

    public Calendar getPickupTime() {
        // Returns the live Calendar and not a copy, so changes made by the caller reach this
        // activity.
        return pickupTime;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same previous-page-or-cancel rule as the header button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int mPosition = mPager.getCurrentItem();
            if (mPosition != 0) {
                mPager.setCurrentItem(mPosition-1);
            } else {
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        }
        return false;
    }


    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position picks which page create builds. Setting the delegate here connects the
            // new fragment's callbacks to this activity.
            Fragment fragment = RideInformationFragment.create(position);
            ((RideInformationFragment) fragment).setDelegate(RideInformationActivity.this);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the page count that processNext compares against to detect the last page.
            return NUM_PAGES;
        }
    }



}
