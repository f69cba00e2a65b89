/*
 * Shows the customer's current ride as a set of status panels inside one fragment and keeps them
 * in step with the ride held in Global. Ride data arrives in two ways: as bus events (status
 * updates, car positions and arrival estimates) and through a self-rescheduling active-job check
 * that also keeps the web socket connected and subscribed. resolveRideStatus maps a ride's numeric
 * status to a Status and swaps panels through hideAllStatuses and showStatusLayout2, while car
 * positions move the map and request arrival estimates. A timer started from onResume reads back
 * the visible panel every 15 seconds. The fragment must be on the bus to get events: onPause takes
 * it off and ends the active-job chain, and onResume puts it back and starts a new one.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.AddressActivity;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.events.GlobalEventBus;
import com.mivetix.iride.events.MainThreadEventBus;
import com.mivetix.iride.events.ottoevents.ConsumerSubscribeJobReceived;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.GethoursResponse;
import com.mivetix.iride.events.ottoevents.LocationUpdateReceived;
import com.mivetix.iride.events.ottoevents.ResetCurrentRideFragmentEvent;
import com.mivetix.iride.events.ottoevents.SetDestinationRequest;
import com.mivetix.iride.events.ottoevents.SocketHeartbeatReceived;
import com.mivetix.iride.events.ottoevents.StatusUpdateReceived;
import com.mivetix.iride.events.ottoevents.UserLocationInfoReturned;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.LocationHelper;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.map.MapWrapper;
import com.mivetix.iride.map.SherlockMapFragment;
import com.mivetix.iride.model.IRideDriver;
import com.mivetix.iride.model.IRideRide;
import com.mivetix.iride.res.ResourcesStorage;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.services.BetterLocationManager;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.WebSocketClientUsage;
import com.mivetix.iride.services.WebSocketHelper;
import com.mivetix.iride.services.detectors.ActiveJobDetector;
import com.mivetix.iride.services.detectors.EtaDetector;
import com.mivetix.iride.services.http.RequestAction;
import com.mivetix.iride.services.providers.ConfigProvider;
import com.renlalix.wrappers.TransparentWrapper;

import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are shared by UI callbacks, bus handlers and the timer thread. currentStatus is the
 * status last resolved from ride data, while statusOnScreen is what the timer last read back from
 * panel visibility, so the two can differ for up to one 15-second tick.
 */
public class CurrentRideStatusFragment extends BasicFragment {

    private static final String TAG = "CurrentRideStatusFragment";
    Context mContext;
    /**
     * Ride last delivered by a status event, or copied from Global on a car position or a
     * destination request; the map camera listener, cancelRide and processSetDestinationRequest
     * all read it.
     */
    IRideRide mCurrentRide;
    /**
     * Created when the map is ready in initializeMapFragment and null until then, which is why
     * location handling checks it before drawing.
     */
    MapWrapper mMapWrapper;
    private StatusCarInfoFragment mCarInfoFragment;

    /**
     * Screen states of a ride. The first seven values carry the same numbers as the STATUS_
     * constants below, and NO_RIDE uses 999, which none of them takes; the mapping from a ride's
     * number to a value is done by the switch in resolveRideStatus, not through statusID.
     */
    public enum Status {
        NEW(0),
        CAR_ASSIGN(1),
        EN_ROUTE(2),
        ON_LOCATION(3),
        MADE_PICKUP(4),
        DROPPED_OFF(5),
        CANCELLED(6),
        NO_RIDE(999);

        private Status(int value) {
            statusID = value;
        }

        private int statusID;

        private int getStatusID() {
            return statusID;
        }
    }

    /**
     * Info button in the action-bar header; resolveRideStatus shows it only while the ride is
     * CAR_ASSIGN, and addCarInfoMenu makes it open the right-hand car info menu.
     */
    private ImageButton mButtonExtra;
    private LinearLayout mLayoutButton;

    GoogleMap mMap;

    /**
     * Set once the car info menu has been added, so onResume, which runs on every return to the
     * page, adds it at most once per fragment instance.
     */
    boolean mInfoShown = false;

    /**
     * Frame loop for the searching icon: each run shows the next of the 30 frames and reposts
     * itself 33 ms later, about 30 frames a second, so one cycle takes roughly a second. The
     * counter i belongs to this one Runnable object, so a stopped animation resumes from the frame
     * where it stopped.
     */
    private Runnable searchAnimationRunnable = new Runnable() {
        int i = 0;
        @Override
        public void run() {
            iconAnimation.setImageResource(imageArray[i]);
            i++;
            // Wraps after the last frame: after index 29 has been shown, i becomes 30 and is reset
            // to 0.
            if (i > imageArray.length-1) {
                i = 0;
            }

                // resolveRideStatus posts this Runnable again on every NEW update; removing
                // pending copies before reposting keeps a single loop running instead of adding
                // one more loop per update.
                handler.removeCallbacks(searchAnimationRunnable);
                handler.postDelayed(this, 33);
        }
    };

    /**
     * Frames of the searching animation in play order; the array length sets where the frame
     * counter wraps.
     */
    final int[] imageArray = {
            R.drawable.searching1,
            R.drawable.searching2,
            R.drawable.searching3,
            R.drawable.searching4,
            R.drawable.searching5,
            R.drawable.searching6,
            R.drawable.searching7,
            R.drawable.searching8,
            R.drawable.searching9,
            R.drawable.searching10,
            R.drawable.searching11,
            R.drawable.searching12,
            R.drawable.searching13,
            R.drawable.searching14,
            R.drawable.searching15,
            R.drawable.searching16,
            R.drawable.searching17,
            R.drawable.searching18,
            R.drawable.searching19,
            R.drawable.searching20,
            R.drawable.searching21,
            R.drawable.searching22,
            R.drawable.searching23,
            R.drawable.searching24,
            R.drawable.searching25,
            R.drawable.searching26,
            R.drawable.searching27,
            R.drawable.searching28,
            R.drawable.searching29,
            R.drawable.searching30
    };

    /**
     * Main-thread wrapper over the global bus, built by addToEventBus;
     * processSetDestinationRequest also posts ResetCurrentRideFragmentEvent through it.
     */
    MainThreadEventBus mainThreadEventBus;


    /**
     * True between onResume and onPause. The timer task does nothing while it is false, because
     * the Timer itself keeps running until onDestroy.
     */
    boolean isPageShowing;

    /**
     * Status last resolved from ride data; onCreate sets it to NO_RIDE so the comparisons and log
     * lines in resolveRideStatus have a value once the fragment is created.
     */
    Status currentStatus;

    /**
     * When true, fakeLocation takes the place of the device, car and dropoff positions wherever a
     * position is read; it starts false.
     */
    boolean isFake = false;
    /**
     * Registers with the event bus already at construction; the isOnBus guard in addToEventBus
     * turns the later calls from onCreate, onCreateView, onStart and onResume into no-ops while
     * still registered.
     */
    public CurrentRideStatusFragment() {
        addToEventBus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Console.wtf(TAG, "onCreate()");
        // mContext is the hosting activity and is refreshed again in onCreateView and onResume;
        // every later dialog, estimate and network call uses it.
        mContext = this.getActivity();
        setRetainInstance(false);
        addToEventBus();
        // Publishes the screen's display metrics through Global for other code to read.
        Global.displayMetrics = mContext.getResources().getDisplayMetrics();
        Console.wtf(TAG, "Setting NORIDE 0");
        currentStatus = Status.NO_RIDE;
    }

    /**
     * Created with the fragment and used only to drive the searching animation.
     */
    final Handler handler = new Handler();

    /**
     * Fixed position that replaces real positions when isFake is set.
     */
    LatLng fakeLocation = new LatLng(36.1265,-115.166);

    /**
     * Latest arrival-time request; updateCarLocation interrupts it before starting a new one so
     * that only the newest request is left running.
     */
    RequestAction mEtaRequest;
    /**
     * Time captured when the last detector step was scheduled; getActiveJob skips the detector
     * while the socket runs and this is at most 60000 ms old.
     */
    Time lastActiveJobCheck;
    /**
     * Kept so the map wrapper, created later when the map is ready, can be built with an inflater;
     * without it the wrapper is built from the map alone.
     */
    LayoutInflater mLayoutInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_current_ride_status, null);
        mLayoutInflater = inflater;

        mContext = this.getActivity();
        // The three variants add one, two and three dots to the estimating text;
        // updateTimeCalculated shows the three-dot one, and showStatusLayout2 compares the arrival
        // text against it to decide whether to start an estimate.
        estimatingArrivalMessage1 = mContext.getResources().getString(R.string.estimating_arrival_time)+".";
        estimatingArrivalMessage2 = mContext.getResources().getString(R.string.estimating_arrival_time)+"..";
        estimatingArrivalMessage3 = mContext.getResources().getString(R.string.estimating_arrival_time)+"...";

        // The header is a separate view placed into the action bar by setFormHeader below; its
        // sidebar button toggles the left menu and its info button is driven by resolveRideStatus
        // and addCarInfoMenu.
        header = inflater.inflate(R.layout.main_header, null);
        sidebarToggleBut = (ImageButton) header.findViewById(R.id.btn_list);

        mButtonExtra = (ImageButton) header.findViewById(R.id.buttonExtra);
        mLayoutButton = (LinearLayout) header.findViewById(R.id.layoutButton);

        iconAnimation = (ImageView) view.findViewById(R.id.iconAnimation);
        currentRideMapCancelVIEW = view.findViewById(R.id.current_ride_cancel_button_VIEW);
        arrivalTimeView = view.findViewById(R.id.current_ride_arrival_time_VIEW);

        // Whatever its earlier state, the info button ends up GONE after these lines;
        // resolveRideStatus decides later whether it shows.
        if (mButtonExtra.getVisibility() == View.INVISIBLE) {
            mButtonExtra.setVisibility(View.VISIBLE);
        }

        mButtonExtra.setImageResource(R.drawable.info);
        mButtonExtra.setVisibility(View.GONE);
        mLayoutButton.setVisibility(View.VISIBLE);

        // Toggling the sliding menu also hides the soft keyboard.
        sidebarToggleBut.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SlidingMenu sm = ((HomeActivity) CurrentRideStatusFragment.this.getActivity()).getSlidingMenu();
                sm.toggle(true);
                FormHelper.hideKeyboard(CurrentRideStatusFragment.this.getActivity());
            }
        });

        // Panels for the statuses; hideAllStatuses turns them all off together and each show
        // helper turns on only the set its status needs.
        currentRideMapRL = (RelativeLayout) view.findViewById(R.id.current_ride_map_enroute_onloc_madepickup_TOP_RL);
        currentRideOnLocationRL = (RelativeLayout) view.findViewById(R.id.current_ride_on_location_panel_RL);
        currentRideMapOverlayRL = (RelativeLayout) view.findViewById(R.id.current_ride_map_overlay_RL);
        currentRideNewCarassignTOPRL = (RelativeLayout) view.findViewById(R.id.current_ride_new_carassign_TOP_RL);
        currentRideNoRideRL = (RelativeLayout) view.findViewById(R.id.current_ride_noride_TOP_RL);
        currentRideDroppedOffRL = (RelativeLayout) view.findViewById(R.id.current_ride_droppedoff_TOP_RL);
        currentRideCancelledRL = (RelativeLayout) view.findViewById(R.id.current_ride_cancelled_TOP_RL);

        currentRideDriverPositionLostRL = (RelativeLayout) view.findViewById(R.id.current_ride_driver_position_lost_TOP_RL);

        mTextArrivalTime = (TextView) view.findViewById(R.id.textArrival);
        currentRideTextHeadlineTV = (TextView) view.findViewById(R.id.current_ride_status_headline_TV);
        currentRideTextConfirmationNumberTV = (TextView) view.findViewById(R.id.current_ride_status_text_confirmation_number);
        currentRideTextMiddleLabelTV = (TextView) view.findViewById(R.id.current_ride_status_text_label_middle);
        currentRideTextMiddleDataTV = (TextView) view.findViewById(R.id.current_ride_status_text_middle);
        currentRideTextBottomLabelTV = (TextView) view.findViewById(R.id.current_ride_status_text_label_bottom);
        currentRideTextBottomDataTV = (TextView) view.findViewById(R.id.current_ride_status_text_bottom);

        currentRideOnLocationDriverNameTV = (TextView) view.findViewById(R.id.textDriverName);
        currentRideOnLocationDriverMessageTV = (TextView) view.findViewById(R.id.textMessage);

        currentRideOnLocationDriverImageIV = (ImageView) view.findViewById(R.id.imageDriver);

        // Dropoff Views
        mRatingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        mTextComments = (EditText) view.findViewById(R.id.text_comments);
        buttonSkip = (Button) view.findViewById(R.id.buttonSkip);
        buttonSubmit = (Button) view.findViewById(R.id.buttonSubmit);

        currentRideMapCancelButton = (Button) view.findViewById(R.id.currentRideCarAssignCancelRideBUT);
        currentRideNewCarassignCancelButton = (Button) view.findViewById(R.id.current_ride_new_carassign_cancel_BUT);

        // Both cancel buttons, on the car-assigned panel and on the map panel, share one listener,
        // and cancelRide asks for confirmation before anything is sent.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRide();
            }
        };

        currentRideMapCancelButton.setOnClickListener(cancelListener);
        currentRideNewCarassignCancelButton.setOnClickListener(cancelListener);

        FormHelper.setFormHeader(getSherlockActivity().getSupportActionBar(), header);


        // A new map fragment is built and put in the placeholder, replacing one already there, so
        // a recreated view does not end up with a second map.
        SherlockMapFragment mapFragment = initializeMapFragment();

        //Retrieve fragment manager object
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragmentManager.findFragmentById(R.id.map_placeholder) == null)
            fragmentTransaction.add(R.id.map_placeholder, mapFragment);
        else
            fragmentTransaction.replace(R.id.map_placeholder, mapFragment);

        fragmentTransaction.commit();

        //Get a reference to the slidingmenu
        SlidingMenu sm = ((HomeActivity) getSherlockActivity()).getSlidingMenu();
        // Full-screen touch lets the menu be swiped open from anywhere; LEFT mode leaves no
        // right-hand menu until addCarInfoMenu switches to LEFT_RIGHT.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setMode(SlidingMenu.LEFT);

        //Set the menu to highlight the current ride
        MenuFragment.selectItem(R.id.menu_link_current_ride);


        // setDestinationVIEW and transparentWrapper are the same view under two types;
        // showStatusLayout2 sets its visibility through both names.
        setDestinationVIEW = view.findViewById(R.id.layout_address_wrapper);
        transparentWrapper = (TransparentWrapper) setDestinationVIEW;
        TextView textView = (TextView) view.findViewById(R.id.button_address);
        textView.setText("Tap here to set destination!");

        // Opens the address picker for the destination. The current position is passed only when
        // one is known (or the fake one when isFake is set), and
        // Global.currentRideSetDestActivated marks the trip until onResume clears it on return.
        transparentWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Intent intent = new Intent(mContext, AddressActivity.class);

                // Without a device location AddressActivity starts from its default position.
                LatLng latLng = Global.mostRecentLocation == null ? null
                        : BetterLocationManager.getsLatLngFromLocation(Global.mostRecentLocation);

                if (isFake) {
                    latLng = fakeLocation;
                }

                if (latLng != null) {
                    intent.putExtra("latitude", latLng.latitude);
                    intent.putExtra("longitude", latLng.longitude);
                }
                intent.putExtra("currentride", true);
                intent.putExtra("destination", true);

                Global.currentRideSetDestActivated = true;

                startActivity(intent);
            }
        });

        Utils.setFontForAllView((ViewGroup) view);

        // Starts with the status panels hidden; the panel for the real status is shown once
        // resolveRideStatus runs, here or from onResume.
        hideStatusLayoutText();
        hideStatusLayoutEnRoute();
        hideStatusLayoutOnLocation();
        hideStatusLayoutMadePickup();
        hideStatusLayoutDroppedOff();
        hideStatusLayoutCancelled();

        // timeCalculated and dropoffNull are both false at this point, so the arrival text starts
        // as the three-dot estimating message.
        updateTimeCalculated("UTC4");

        // With a job active and the socket down, only a connection is started and the status waits
        // for socket events; with the socket already up, the ride held in Global is resolved at
        // once, or NO_RIDE when Global holds none.
        if (Global.isJobActive) {
            if (!WebSocketHelper.isSocketRunning()) {
                WebSocketHelper.initializeWebSocketClient(mContext, new WebSocketHelper.InitializeCallback() {
                    @Override
                    public WebSocketClientUsage onSuccess(WebSocketClientUsage client) {
                        return null;
                    }

                    @Override
                    public void onComplete(boolean completed) {
                    }

                    @Override
                    public void onFailure() {

                    }


                });
            } else{

                if (Global.getmCurrentRide() != null) {
                    resolveRideStatus(Global.getmCurrentRide(), "445");
                } else {
                    resolveRideStatus(null, "447");
                }
            }
        }
        else {
            Console.wtf(TAG, "no current ride");
        }

        addToEventBus();

        return view;
    }

    boolean timeCalculated = false;

    @Override
    public void onStart() {
        super.onStart();
        Console.wtf(TAG, "onStart()");
        addToEventBus();

        // The location client is disconnected before a new manager is made, so each start begins
        // from a new connection.
        BetterLocationManager.disconnectClient();

        new BetterLocationManager(getActivity(), true);

        // Resets the back-off, so the active-job chain that onResume starts makes its first check
        // after 1 s instead of continuing from a long delay.
        startingTimeout = 1000;
    }

    /**
     * Tracks bus registration so that register and unregister are each done at most once in a row.
     */
    boolean isOnBus = false;

    boolean reloadingFragmentCurrently;


    /**
     * Switches on the driver-position-lost logic in the timer task and in updateCarLocation; it is
     * initialised false.
     */
    boolean enableDriverPositionLostSystem = false;

    @Override
    public void onResume() {
        super.onResume();
        Console.wtf(TAG, "onResume()");



        MenuFragment.selectItem(R.id.menu_link_current_ride);

        mContext = this.getActivity();


        // Lets other code reach the instance currently on screen through Global.
        Global.getInstance().setLastSeenCurrentRideStatusFragment(this);

        addToEventBus();

        // Returning from the address picker clears the flag set when it was opened.
        Global.currentRideSetDestActivated = false;

        reloadingFragmentCurrently = true;

        // A rating lock left from before the pause is cleared, so the status found on return may
        // redraw the panels.
        ratingScreenLock = false;


        // Starts a new active-job chain under the counter value onPause left; steps from earlier
        // chains see a different value and stop.
        getActiveJob();

        if (Global.getmCurrentRide() != null) {
            final IRideRide ride = Global.getmCurrentRide();

            final IRideDriver driver = ride.getDriver();

            // The car info menu needs a driver, so it is added on the first resume that finds one;
            // its callback fills the info fragment with this ride.
            if (!mInfoShown) {
                if (driver != null) {

                    mInfoShown = true;

                    addCarInfoMenu(new Runnable() {
                        @Override
                        public void run() {
                            if (mCarInfoFragment != null) {
                                mCarInfoFragment.updateStatus(ride);
                            }
                        }
                    });


                }
            }

            // Unlike onCreateView, the connect callback here subscribes to the active confirmation
            // number once the connection completes.
            if (!WebSocketHelper.isSocketRunning()) {
                WebSocketHelper.initializeWebSocketClient(mContext, new WebSocketHelper.InitializeCallback() {
                    @Override
                    public WebSocketClientUsage onSuccess(WebSocketClientUsage client) {
                        return null;
                    }

                    @Override
                    public void onComplete(boolean completed) {


                        if (completed) {

                            WebSocketHelper.getmClient().subscribeToConfNum(Global.activeConfNum);
                        }
                    }

                    @Override
                    public void onFailure() {

                    }


                });
            } else{

                if (Global.getmCurrentRide() != null) {
                    resolveRideStatus(Global.getmCurrentRide(), "300");
                } else {
                    resolveRideStatus(null, "302");
                }
            }

        }
        else {
            Console.wtf(TAG, "no current ride");
                // No ride object yet, but a confirmation number is known: the
                // searching/car-assigned panel is shown without ride details until a status event
                // brings the ride.
                if (Global.activeConfNum != null) {
                    hideAllStatuses();
                    currentRideNewCarassignTOPRL.setVisibility(View.VISIBLE);
                } else {
                    resolveRideStatus(null, "312");
                }
        }

        // A Thread can be started only once, so the checker starts on the first resume only; on
        // later resumes its Timer is still running and setting isPageShowing alone turns the
        // checks back on.
        try {
            if (screenCheckerThread.getState() == Thread.State.NEW) {
                screenCheckerThread.start();
            }

            isPageShowing = true;
        }
        catch (IllegalThreadStateException ise) {
            ise.printStackTrace();
        }

    }

    /**
     * Each call builds a new main-thread wrapper around the one global bus before registering. A
     * failed registration is swallowed and leaves isOnBus false, so the next lifecycle call tries
     * again.
     */
    private void addToEventBus() {
        Console.wtf(TAG, "add to event bus");

        if (!isOnBus) {


            Console.wtf(TAG, "add to event not on bus");
            mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());

            try {
                mainThreadEventBus.register(this);
                isOnBus = true;
            } catch (Exception e) {

            }
        }
    }

    /**
     * isOnBus is cleared only after unregister returns normally; on an exception it stays true and
     * the next call tries again.
     */
    private void removeFromEventBus() {
        Console.wtf(TAG, "removeFromEventBus");

        if (isOnBus) {
            Console.wtf(TAG, "removeFromEventBus is on bus");
            MainThreadEventBus bus = new MainThreadEventBus(GlobalEventBus.getInstance());

            try {
                bus.unregister(this);
                isOnBus = false;
            }
            catch (Exception ex) {

            }
        }
    }

    /**
     * Reads the status back from which panels are visible, not from ride data, and runs on the
     * timer thread every 15 s. Tests go in order and the first match wins; NEW and CAR_ASSIGN
     * share one panel and are told apart by the headline, which must match the whole resource text
     * because matches is used.
     */
    private Status figureOutStatusOnScreen() {
        Status status;

        // figure out which status we are on
        try {
            if (currentRideNoRideRL.getVisibility() == View.VISIBLE) {
                status = Status.NO_RIDE;
            } else if (currentRideNewCarassignTOPRL.getVisibility() == View.VISIBLE &&
                    currentRideTextHeadlineTV.getText().toString().matches(getResources().getString(R.string.please_wait_while_we_find_you_a_vehicle))) {
                status = Status.NEW;
            } else if (currentRideNewCarassignTOPRL.getVisibility() == View.VISIBLE &&
                    currentRideTextHeadlineTV.getText().toString().matches(getResources().getString(R.string.car_has_been_assigned))) {
                status = Status.CAR_ASSIGN;
            } else if (currentRideMapRL.getVisibility() == View.VISIBLE &&
                    currentRideMapOverlayRL.getVisibility() == View.VISIBLE &&
                    currentRideMapCancelVIEW.getVisibility() == View.VISIBLE) {
                // A visible cancel row is what separates EN_ROUTE from the other two map states.
                status = Status.EN_ROUTE;
            } else if (currentRideMapRL.getVisibility() == View.VISIBLE &&
                    currentRideMapOverlayRL.getVisibility() == View.VISIBLE &&
                    currentRideOnLocationRL.getVisibility() == View.VISIBLE) {
                // Reached only with the cancel row hidden; ON_LOCATION also leaves that row gone,
                // so this test has to come before the MADE_PICKUP one, which checks only that the
                // row is gone.
                status = Status.ON_LOCATION;
            } else if (currentRideMapRL.getVisibility() == View.VISIBLE &&
                    currentRideMapOverlayRL.getVisibility() == View.VISIBLE &&
                    currentRideMapCancelVIEW.getVisibility() == View.GONE) {
                status = Status.MADE_PICKUP;
            } else if (currentRideDroppedOffRL.getVisibility() == View.VISIBLE) {
                status = Status.DROPPED_OFF;
            } else if (currentRideCancelledRL.getVisibility() == View.VISIBLE) {
                status = Status.CANCELLED;
            } else {
                status = Status.NO_RIDE;
            }
        }
        catch (NullPointerException ne) {
            // Views are null before onCreateView has run, and any such read counts as NO_RIDE.
            ne.printStackTrace();
            status = Status.NO_RIDE;
        }

        Console.wtf(TAG, "on screen status = " + status.name());
        Console.wtf(TAG, "socket connection = " + WebSocketHelper.isSocketRunning());

        // On the no-ride panel with no socket there is nothing left to wait for, so any open
        // progress dialog is dismissed, posted to the UI thread.
        if (status == Status.NO_RIDE && !WebSocketHelper.isSocketRunning()) {
            UIThread.postActionDelayed(new Runnable() {
                @Override
                public void run() {
                    ProgressService.dismissProgress("Cancel progress backup");
                }
            }, 0);

        }

        // A no-ride panel while the socket is connected is treated as out of step. Counting
        // consecutive ticks, the fifth in a row (counter above 4) disconnects the socket and swaps
        // in a new instance of this fragment; at one tick every 15 s that is 60 s after the first
        // such tick. Any other reading resets the count.
        if (status == Status.NO_RIDE && WebSocketHelper.isSocketRunning()) {
            numTimesShownNoRideWithConnectedSocket++;
            if (numTimesShownNoRideWithConnectedSocket > 4) {
                WebSocketHelper.getmClient().disconnectClient();
                numTimesShownNoRideWithConnectedSocket = 0;
                Console.wtf(TAG, "CURRENT RIDE STATUS FAILURE BACKUP RESTART");
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new CurrentRideStatusFragment()).commitAllowingStateLoss();
            }
        } else {
            numTimesShownNoRideWithConnectedSocket = 0;
        }

        try {

            // A job still marked active without a socket is reconnected here, and the active
            // confirmation number is subscribed once the connection completes, provided it is
            // non-empty.
            if (!WebSocketHelper.isSocketRunning() && Global.isJobActive) {
                WebSocketHelper.initializeWebSocketClient(mContext, new WebSocketHelper.InitializeCallback() {
                    @Override
                    public WebSocketClientUsage onSuccess(WebSocketClientUsage client) {
                        return null;
                    }

                    @Override
                    public void onComplete(boolean completed) {


                        if (completed) {

                            if (Utils.notNullNotEmpty(Global.activeConfNum)) {

                                WebSocketHelper.getmClient().subscribeToConfNum(Global.activeConfNum);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {

                    }


                });
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return status;
    }
    /**
     * Delay in ms before the next active-job step; getActiveJob doubles it on every call and sends
     * it back to 30000 once it passes 60000.
     */
    int startingTimeout = 1000;

    /**
     * Stamped on each car position; the timer's position-lost logic compares it with the current
     * time.
     */
    Time lastDriverPositionUpdate;

    /**
     * Written only by the timer task; updateCarLocation and processGetHoursUpdate choose their map
     * framing and wording from it.
     */
    Status statusOnScreen;

    /**
     * Consecutive ticks in a map state with no car position received yet; the lost panel is shown
     * on the second.
     */
    int nullDriverPositionChecks = 0;

    // Bumped at each pause, so that the chain of active job checks started before it stops at its
    // next step; onResume starts a new one.
    int activeJobChain = 0;

    /**
     * Self-rescheduling check for the customer's active job: it schedules one step after
     * startingTimeout, then doubles startingTimeout, and every step's callback calls it again.
     * Worked from onStart's 1000, the entry values run 1000, 2000, 4000 up to 32000, then 64000,
     * which is over 60000 and becomes 30000 (doubled to 60000); 60000 is not over the limit and is
     * doubled to 120000, which becomes 30000 again, so later steps alternate between 30 s and 60 s
     * delays.
     */
    public void getActiveJob() {
        Console.wtf(TAG, "getActiveJob ");

        final int chain = activeJobChain;

        final Time now = new Time();
        now.setToNow();



        if (startingTimeout > 60000) {
            startingTimeout = 30000;
        }

        // Fast path: with the socket up and a detector step scheduled in the last 60000 ms, the
        // detector is skipped and only the next call is scheduled.
        if (WebSocketHelper.isSocketRunning() && lastActiveJobCheck != null && now.toMillis(false) - lastActiveJobCheck.toMillis(false) <= 60000){
            UIThread.postActionDelayed(new Runnable() {
                @Override
                public void run() {
                    if (chain == activeJobChain) {
                        getActiveJob();
                    }
                }
            }, startingTimeout);
        } else {


        UIThread.postActionDelayed(new Runnable() {
            @Override
            public void run() {
                // Steps posted before the last onPause carry an old chain value and end here, so a
                // paused page makes no further detector calls.
                if (chain != activeJobChain) {
                    return;
                }
                // The time captured at entry is stored, so the 60000 ms window counts from when
                // this step was scheduled, not from when it ran.
                lastActiveJobCheck = now;
                ActiveJobDetector.getActiveJob(mContext, new ActiveJobDetector.Callback() {
                    @Override
                    public void onDetectedActiveJob(final String confirmationNumber) {
                        // A detected job marks the ride active and makes sure the socket follows
                        // this confirmation number: a new connection subscribes once it completes,
                        // and a running one switches only when its last subscription was a
                        // different number.
                        Global.activeConfNum = confirmationNumber;
                        Global.isJobActive = true;


                        if (!WebSocketHelper.isSocketRunning()) {
                            ConsumerSession.setConfirmationNumber(confirmationNumber);

                            WebSocketHelper.initializeWebSocketClient(mContext, new WebSocketHelper.InitializeCallback() {
                                @Override
                                public WebSocketClientUsage onSuccess(WebSocketClientUsage client) {
                                    return null;
                                }

                                @Override
                                public void onComplete(boolean completed) {


                                    if (completed) {

                                        WebSocketHelper.getmClient().subscribeToConfNum(Global.activeConfNum);
                                    }
                                }

                                @Override
                                public void onFailure() {

                                }


                            });
                        } else {
                            if (!WebSocketClientUsage.doesActiveJobMatchLastSubscribed(confirmationNumber)) {
                                WebSocketHelper.getmClient().subscribeToConfNum(confirmationNumber);
                            }
                        }


                        UIThread.postActionDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (chain == activeJobChain) {
                                    getActiveJob();
                                }
                            }
                        }, startingTimeout);
                    }

                    @Override
                    public void onUndetectedActiveJob() {


                        // No active job: the session's confirmation number is dropped and the page
                        // resolves to NO_RIDE, while the chain keeps going so a later job is still
                        // detected.
                        ConsumerSession.removeConfirmationNumber();
                        // No active job was detected, show the no ride screen.
                        resolveRideStatus(null, "539");

                        UIThread.postActionDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (chain == activeJobChain) {
                                    getActiveJob();
                                }
                            }
                        }, startingTimeout);
                    }

                    @Override
                    public void onFailure(String message) {
                        // Retry after startingTimeout, which grows with each check.
                        UIThread.postActionDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (chain == activeJobChain) {
                                    getActiveJob();
                                }
                            }
                        }, startingTimeout);
                    }
                });
            }
        },
                startingTimeout);
        }

        // Doubled after scheduling, so the step just posted used the old value and the next entry
        // sees twice as much; the check at the top keeps the stored value at or below 120000.
        startingTimeout = startingTimeout * 2;


    }

    /**
     * Asks for confirmation, then cancels the reservation on the server. The confirmation number
     * comes from the session, or from mCurrentRide when the session has none. On success the
     * socket is disconnected, the number is cleared in the session and in Global, and the no-ride
     * panel appears once the success alert is closed; the progress dialog is dismissed on every
     * outcome, including from onFinish.
     */
    public void cancelRide () {
        FormHelper.confirmationAlert(mContext, R.string.cancel_ride,
                R.string.are_you_sure_want_to_cancel_ride,
                new Runnable() {
                    @Override
                    public void run() {
                        ProgressService.showProgress(mContext, R.string.please_wait, false);

                        String confNum = ConsumerSession.getConfirmationNumber();

                        // Without the session's number the ride's is used; with neither there is
                        // nothing to cancel.
                        if (!Utils.notNullNotEmpty(confNum) && mCurrentRide == null) {
                            ProgressService.dismissProgress("CRSF0");
                            return;
                        }

                        if (!Utils.notNullNotEmpty(confNum)) {
                            confNum = mCurrentRide.getConfirmationNumber();
                        }

                        TransportationJsonClientUsage.cancelReservation(mContext, confNum, new TransportationJsonResponseHandler.TransportationCallback() {

                            @Override
                            public void onSuccess(JSONObject data) {

                                ProgressService.dismissProgress("CRSF1");
                                // With Global.activeConfNum cleared, the socket reconnect in
                                // figureOutStatusOnScreen no longer subscribes to the cancelled
                                // ride's number.
                                WebSocketHelper.getmClient().disconnectClient();
                                ConsumerSession.setConfirmationNumber(null);
                                Global.activeConfNum = null;
                                FormHelper.alert(mContext, getString(R.string.success), getString(R.string.ride_has_been_cancelled), new Runnable() {

                                    @Override
                                    public void run() {
                                        ProgressService.dismissProgress("CRSFinish");
                                        hideAllStatuses();
                                        showStatusLayoutNoRide();
                                    }
                                });
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                                ProgressService.dismissProgress("CRSF2");
                            }

                            @Override
                            public void onFailure(String message) {
                                ProgressService.dismissProgress("CRSF2");
                                FormHelper.alert(mContext, message);
                            }
                        });
                    }
                });
    }

    /**
     * Returns a map fragment whose creation callback sets up the wrapper, the first camera
     * position, the gesture settings and listeners, and refreshes the session's confirmation
     * number; the most recently created map becomes mMap.
     */
    private SherlockMapFragment initializeMapFragment () {
        Console.wtf(TAG, "initializeMapFragment()");
        return GoogleMapFragment.getInstance(new GoogleMapFragment.CreateAction() {
            @Override
            public void onCreate(GoogleMap map) {
                Console.wtf(TAG, "initializeMapFragment() onCreate()");

                // The wrapper is rebuilt for each created map, so markers are always drawn on the
                // latest one.
                if (mLayoutInflater != null) {
                    mMapWrapper = new MapWrapper(map, mLayoutInflater);
                } else {
                    mMapWrapper = new MapWrapper(map);
                }


                mMap = map;

                // Initial camera, in order of preference: the most recent device fix in Global,
                // then the last known position from LocationHelper, then a fixed default; with
                // isFake set, fakeLocation replaces whichever was chosen.
                if (Global.mostRecentLocation != null) {
                    com.google.android.gms.maps.model.LatLng latLng = new LatLng(Global.mostRecentLocation.getLatitude(), Global.mostRecentLocation.getLongitude());

                    if (isFake) {

                        latLng = fakeLocation;
                    }

                    mMapWrapper.moveMapInitialLL(latLng);

                }
                else {
                    Console.wtf(TAG, "most recent was null");
                    com.google.android.gms.maps.model.LatLng currentLocation = LocationHelper.getLastKnownPosition(mContext);
                    if (isFake) {

                        currentLocation = fakeLocation;
                    }

                    if (currentLocation != null) {
                        mMapWrapper.moveMapInitialLL(currentLocation);
                    }
                    else {
                        // Fall back to a fixed default position when no location is known
                        mMapWrapper.moveMapInitialLL(new LatLng(40.713016, -74.013210));

                        if (isFake) {
                            mMapWrapper.moveMapInitialLL(fakeLocation);
                        }
                    }
                }

                // Refreshes the session's confirmation number when the map is ready and closes any
                // progress dialog on every outcome; unlike getActiveJob it does not change Global
                // or the socket.
                ActiveJobDetector.getActiveJob(mContext, new ActiveJobDetector.Callback() {

                    private void onCompleted() {
                        ProgressService.dismissProgress("CRSF3");
                    }

                    @Override
                    public void onDetectedActiveJob(final String confirmationNumber) {
                        ConsumerSession.setConfirmationNumber(confirmationNumber);
                        onCompleted();
                    }

                    @Override
                    public void onUndetectedActiveJob() {
                        ConsumerSession.removeConfirmationNumber();
                        onCompleted();
                    }

                    @Override
                    public void onFailure (String message) {
                        Console.e(TAG, "Can't load active job, message: " + message);
                        onCompleted();
                    }
                });

                // With gestures and zoom controls off the user cannot pan or zoom, so the camera
                // stays where the wrapper's zoom calls put it; only the my-location button is
                // kept.
                UiSettings uiSettings = mMap.getUiSettings();

                uiSettings.setMyLocationButtonEnabled(true);

                // Disable all gestures and zoom controls
                uiSettings.setAllGesturesEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                // Returning true marks the click as handled, so the map skips its default handling
                // of moving the camera to the marker; the info window is opened here instead.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        return true;
                    }
                });

                // Every camera move redraws the car, pickup and destination markers. The first
                // move seeds mCurrentLocation with the camera target when no car position has
                // arrived, so the car is drawn at the map centre until a location update replaces
                // it. Once the ride's status is STATUS_LOADED and a destination exists, the
                // destination marker replaces the pickup marker.
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        mIsMapLoaded = true;
                        if (mCurrentLocation == null) {
                            mCurrentLocation = cameraPosition.target;
                        }

                        if (mCurrentLocation != null && mCurrentRide != null) {
                            mMapWrapper.showCar(mCurrentRide.getDriver(), mCurrentLocation);
                        }

                        if (mCurrentRide != null) {
                            mMapWrapper.showPickup(mCurrentRide);

                            if (
                                    mCurrentRide.getDestinationLocation() != null &&
                                        WebSocketClientUsage.getStatusID(mCurrentRide) == STATUS_LOADED) {
                                mMapWrapper.showDestination(mCurrentRide);
                                mMapWrapper.hidePickup();
                            }
                        }
                    }
                });


                // A map created before any ride arrived marks the job inactive and the status
                // NO_RIDE; getActiveJob sets isJobActive again when it detects a job.
                if (mCurrentRide == null) {
                    Console.wtf(TAG, "currentRide null");
                    Global.isJobActive = false;
                    currentStatus = Status.NO_RIDE;
                }


            }
        });
    }

    /**
     * True while there is no destination to estimate towards; it keeps updateTimeCalculated from
     * putting the estimating message over the "enjoy the ride" text.
     */
    boolean dropoffNull = false;


    /**
     * Maps a ride's numeric status to a Status and redraws the panels when it changed; from only
     * labels the caller in the log. A null ride, a number outside 0 to 6, or an exception while
     * reading the number all give NO_RIDE.
     */
    private void resolveRideStatus(IRideRide ride, String from) {

        Console.wtf(TAG, "resolveRideStatus from " + from);

        Status newStatus = Status.NO_RIDE;

        if (ride == null) {
            newStatus = Status.NO_RIDE;

            Console.wtf(TAG, "Setting NORIDE 1");

        }
        else {

            try {
                int statusID = WebSocketClientUsage.getStatusID(ride);

                Console.wtf(TAG, "new status int " + statusID);
                switch (statusID) {

                    case STATUS_NEW:
                        newStatus = Status.NEW;
                        break;
                    case STATUS_CAR_ASSIGN:
                        newStatus = Status.CAR_ASSIGN;
                        break;
                    case STATUS_EN_ROUTE:
                        newStatus = Status.EN_ROUTE;
                        break;
                    case STATUS_ON_LOCATION:
                        newStatus = Status.ON_LOCATION;
                        break;
                    case STATUS_LOADED:
                        newStatus = Status.MADE_PICKUP;
                        break;
                    case STATUS_DROPPED_OFF:
                        newStatus = Status.DROPPED_OFF;
                        break;
                    case STATUS_CANCELLED:
                        newStatus = Status.CANCELLED;
                        break;
                    default:
                        newStatus = Status.NO_RIDE;
                        Console.wtf(TAG, "Setting NORIDE 2");
                        break;

                }
            } catch (Exception e) {
                newStatus = Status.NO_RIDE;
                Console.wtf(TAG, "Setting NORIDE 3");
            }

            Console.wtf(TAG, "new status updated as " + newStatus.name() + " from ride " + ride.getConfirmationNumber());
            Console.wtf(TAG, "old status was " + currentStatus.name());


        }

        // The info button is visible for CAR_ASSIGN only.
        if (mButtonExtra != null) {
            mButtonExtra.setVisibility(newStatus != Status.CAR_ASSIGN ? View.GONE : View.VISIBLE);
        }

        Console.wtf(TAG, "status resolved = " + currentStatus.name());

        if (newStatus != currentStatus) {
            // A dropped-off ride's rating screen holds ratingScreenLock, so a changed status does
            // not replace it until Skip, a valid Submit or the next onResume clears the lock.
            if (!ratingScreenLock) {

                GregorianCalendar calendar = new GregorianCalendar();

                // Redraws are throttled: NEW always redraws, any other status only when no
                // transition is recorded or more than 2500 ms have passed since lastTransition.
                // lastTransition is cleared 5000 ms after each change, which opens the window
                // again.
                if (newStatus == Status.NEW || lastTransition == null || calendar.getTimeInMillis() - lastTransition.toMillis(false) > 2500) {
                    lastTransition = new Time();

                    hideAllStatuses();
                    showStatusLayout2(newStatus, ride);
                    Console.wtf(TAG, "forced status update 922");
                    currentStatus = newStatus;
                }

            }

            // currentStatus takes the new value even when the lock or throttle skipped the redraw.
            // A later update with the same status then takes the else branch, which redraws only
            // NO_RIDE with its panel hidden and NEW, so other skipped states keep their earlier
            // panels until the status changes again.
            currentStatus = newStatus;
            Console.wtf(TAG, "Setting 3");

            UIThread.postActionDelayed(new Runnable() {
                @Override
                public void run() {
                    lastTransition = null;
                }
            }, 5000);



        } else {
            Console.wtf(TAG, "status update was same as what we had");

            // Redraws a page whose status already is NO_RIDE but whose no-ride panel is not
            // showing.
            if (newStatus == Status.NO_RIDE && currentRideNoRideRL.getVisibility() == View.GONE) {
                hideStatusLayout(currentStatus);
                showStatusLayout(newStatus, ride);
                Console.wtf(TAG, "forced status update 2");
                currentStatus = newStatus;
            }

            // NEW is redrawn on every update so its fields follow the latest ride data while the
            // search goes on.
            if (newStatus == Status.NEW) {
                hideStatusLayout(currentStatus);
                showStatusLayout(newStatus, ride);
                Console.wtf(TAG, "forced status update 22");
                currentStatus = newStatus;
            }
        }



        // The searching animation runs only for NEW: each NEW update posts a loop start 1 s later
        // (duplicate posts collapse inside the Runnable), and any other status removes it and
        // hides the icon.
        if (currentStatus == Status.NEW) {
            handler.postDelayed(searchAnimationRunnable, 1000);
        } else {
            handler.removeCallbacks(searchAnimationRunnable);
        }

        if (iconAnimation != null) {
            iconAnimation.setVisibility(currentStatus ==  Status.NEW ? View.VISIBLE
                    : View.GONE);
        }
    }

    Time lastTransition;

    private boolean smoothTransitionLayout(Status newStatus, IRideRide rideStatus) {


        if (!updateIsInAnticipatedOrder(newStatus)) {
            return false;
        }


        switch (newStatus) {

            case NEW:
                hideStatusLayoutNoRide();
                setNewTextFields(rideStatus);
                showStatusLayoutText();


                break;
            case CAR_ASSIGN:
                transitionFromNewToCarAssign();
                setCarAssignTextFields(rideStatus);

                if (WebSocketHelper.isSocketRunning()) {
                    WebSocketHelper.getmClient().disconnectClient();
                }

                WebSocketHelper.initializeWebSocketClient(mContext, new WebSocketHelper.InitializeCallback() {
                    @Override
                    public WebSocketClientUsage onSuccess(WebSocketClientUsage client) {
                        return null;
                    }

                    @Override
                    public void onComplete(boolean completed) {
                    }

                    @Override
                    public void onFailure() {

                    }


                });

                break;
            case EN_ROUTE:

                hideStatusLayoutText();
                currentRideNewCarassignTOPRL.setVisibility(View.GONE);
                currentRideNewCarassignTOPRL.setVisibility(View.INVISIBLE);

                showStatusLayoutMap();
                showStatusLayoutEnRoute();

                if (WebSocketHelper.isSocketRunning()) {
                    WebSocketHelper.getmClient().disconnectClient();
                }

                WebSocketHelper.initializeWebSocketClient(mContext, new WebSocketHelper.InitializeCallback() {
                    @Override
                    public WebSocketClientUsage onSuccess(WebSocketClientUsage client) {
                        return null;
                    }

                    @Override
                    public void onComplete(boolean completed) {
                    }

                    @Override
                    public void onFailure() {

                    }


                });

                break;
            case ON_LOCATION:
                setOnLocationTextFields(rideStatus);
                currentRideOnLocationRL.setVisibility(View.VISIBLE);
                mTextArrivalTime.setVisibility(View.VISIBLE);
                currentRideMapCancelVIEW.setVisibility(View.GONE);
                break;
            case MADE_PICKUP:
                mTextArrivalTime.setVisibility(View.VISIBLE);
                currentRideOnLocationRL.setVisibility(View.GONE);
                break;
            case DROPPED_OFF:
                hideStatusLayoutMap();
                showStatusLayoutDroppedOff(rideStatus);
                ratingScreenLock = true;
                break;
            default:
                return false;

        }

        return true;
    }

    /**
     * Estimates the time from the device's position to the pickup and writes it to the arrival
     * text: under a minute, one minute, or the number of minutes, with a fixed message on failure.
     */
    private void estimateArrivalTime(IRideRide rideStatus) {
        // Before any device location is known there is nothing to estimate from; the car's
        // location updates bring the estimate.
        if (Global.mostRecentLocation == null) {
            return;
        }
        com.google.android.gms.maps.model.LatLng currentLocation = new com.google.android.gms.maps.model.LatLng(Global.mostRecentLocation.getLatitude(), Global.mostRecentLocation.getLongitude());

        if (isFake) {

            currentLocation = fakeLocation;
        }

        mEtaRequest = EtaDetector.calculateETA(mContext, currentLocation,

                new com.google.android.gms.maps.model.LatLng(rideStatus.getPickupLocation().getLatitude(), rideStatus.getPickupLocation().getLongitude()),
                new EtaDetector.Callback() {


                    @Override
                    public void onTimeCalculated(int minutes) {

                        timeCalculated = true;
                        String message;
                        switch (minutes) {
                            case EtaDetector.LESS_MINUTE:
                                message = ResourcesStorage.getString(mContext, R.string.car_arriving_in_less_than_a_minute);
                                break;
                            case EtaDetector.MINUTE:
                                message = ResourcesStorage.getString(mContext, R.string.car_arriving_in_a_minute);
                                break;
                            default:
                                message = ResourcesStorage.getString(mContext, R.string.car_is_more_a_minute_away, minutes);
                                break;
                        }
                        mTextArrivalTime.setText(message);
                    }

                    @Override
                    public void onFailure(String message) {
                        mTextArrivalTime.setText(R.string.can_not_estimate_arrival_time);
                    }


                });

    }

    /**
     * Adds a right-hand sliding menu holding the car info fragment and wires the header's info
     * button to open it; nothing happens unless the fragment is attached to a HomeActivity. The
     * callback is handed to the new info fragment.
     */
    private void addCarInfoMenu(final Runnable callback) {
        SherlockFragmentActivity activity = this.getSherlockActivity();

        if (activity == null) {
            return;
        }

        if (activity instanceof HomeActivity) {

            try {
                JSONObject json = new JSONObject();
                json.put("command", "consumersubscribedriver");
                json.put("driver", mCurrentRide.getDriver().getDriverID());


            } catch (Exception e) {

            }


            HomeActivity homeActivity = (HomeActivity) activity;
            final SlidingMenu menu = homeActivity.getSlidingMenu();




            mButtonExtra.setImageResource(R.drawable.info);
            mButtonExtra.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    menu.showSecondaryMenu();
                }

            });

            menu.setMode(SlidingMenu.LEFT_RIGHT);
            // The behind width is given in pixels, so the menu's share of the screen depends on
            // the device.
            menu.setBehindWidth(550);

            menu.setSecondaryMenu(R.layout.carinfo_frame);
            menu.setSecondaryShadowDrawable(R.drawable.shadowright);

            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

            // Each call makes a new info fragment, which replaces any earlier one in the frame.
            mCarInfoFragment = new StatusCarInfoFragment();
            mCarInfoFragment.postAction(callback);

            FragmentTransaction transaction = ((HomeActivity) activity).getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.carinfo_frame, mCarInfoFragment);
            transaction.commit();

            mLayoutButton.setVisibility(View.VISIBLE);
        }

    }

    private boolean updateIsInAnticipatedOrder(Status newStatus) {

        if (currentStatus == null) {
            Console.wtf(TAG, "current status was null");
            return false;
        }
        else {
            Console.wtf(TAG, "current status was notnull " + currentStatus.name());
        }

        switch (newStatus) {
            case NEW:
                Console.wtf(TAG, "Setting NORIDE 5");
                return currentStatus == Status.NO_RIDE;

            case CAR_ASSIGN:
                return currentStatus == Status.NEW;

            case EN_ROUTE:
                return currentStatus == Status.CAR_ASSIGN;
            case ON_LOCATION:
                return currentStatus == Status.EN_ROUTE;
            case MADE_PICKUP:
                return currentStatus == Status.ON_LOCATION;

            case DROPPED_OFF:
                return currentStatus == Status.MADE_PICKUP;

            default:
                return false;
        }
    }

    /**
     * Hides every status panel, whatever hideStatus is.
     */
    private void hideStatusLayout(Status hideStatus) {

            hideAllStatuses();

    }

    /**
     * Delegates to showStatusLayout2.
     */
    private void showStatusLayout(Status showStatus, IRideRide rideStatus) {

        showStatusLayout2(showStatus, rideStatus);




    }

    /**
     * Turns on the panels for showStatus, fills their fields from the ride and sets the
     * destination prompt's visibility; callers hide the other panels first. CANCELLED also
     * disconnects the socket, and NO_RIDE asks the server once more before settling on the no-ride
     * panel.
     */
    private void showStatusLayout2(Status showStatus, IRideRide rideStatus)

    {

        try {
            // Here both coordinates must be non-zero to count as a destination; any
            // NullPointerException while reading them hides the prompt.
            if (rideStatus != null && rideStatus.getDestinationLocation() != null && rideStatus.getDestinationLocation().getLatitude() != 0 && rideStatus.getDestinationLocation().getLongitude() != 0) {
                if (transparentWrapper != null) {
                    transparentWrapper.setVisibility(View.GONE);
                }
            } else {
                if (transparentWrapper != null) {
                    transparentWrapper.setVisibility(View.VISIBLE);
                }
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            if (transparentWrapper != null) {
                transparentWrapper.setVisibility(View.GONE);
            }
        }

                if (showStatus == Status.NEW) {

                    showStatusLayoutNew(rideStatus);

                } else if (showStatus == Status.CAR_ASSIGN) {
                    showStatusLayoutCarAssign(rideStatus);

                } else if (showStatus == Status.EN_ROUTE) {
                    // EN_ROUTE reuses the car-assigned text fields, then swaps the text panel for
                    // the map. An estimate is requested only while the arrival text still shows
                    // the three-dot estimating message, so an estimate already shown is not
                    // replaced here.
                    setCarAssignTextFields(rideStatus);
                    showStatusLayoutEnRoute();
                    hideStatusLayoutText();

                    initializeMapFragment();

                    if (mTextArrivalTime.getText().toString().matches(estimatingArrivalMessage3)) {
                        estimateArrivalTime(rideStatus);
                    }
                } else if (showStatus == Status.ON_LOCATION) {
                    showStatusLayoutOnLocation(rideStatus);

                } else if (showStatus == Status.MADE_PICKUP) {
                    showStatusLayoutMadePickup();

                } else if (showStatus == Status.DROPPED_OFF) {
                    showStatusLayoutDroppedOff(rideStatus);

                } else if (showStatus == Status.CANCELLED) {
                    // A cancelled ride needs no more socket updates, so the connection is closed.
                    showStatusLayoutCancelled();
                    if (WebSocketHelper.isSocketRunning()) {
                        WebSocketHelper.getmClient().disconnectClient();
                    }

                }

            else if (showStatus == Status.NO_RIDE) {

                // A server check confirms NO_RIDE before showing it: a detected job brings back
                // the searching panel, filled from Global's ride when there is one, while no job
                // or a failed check shows the no-ride panel.
                try {
                    ActiveJobDetector.getActiveJob(mContext,
                            new ActiveJobDetector.Callback() {

                                @Override
                                public void onDetectedActiveJob(final String confirmationNumber) {
                                    Global.activeConfNum = confirmationNumber;

                                    if (Global.getmCurrentRide() != null) {
                                        showStatusLayoutNew(Global.getmCurrentRide());
                                    }
                                    else {
                                        currentRideNewCarassignTOPRL.setVisibility(View.VISIBLE);
                                    }

                                }

                                @Override
                                public void onUndetectedActiveJob() {
                                    ConsumerSession.removeConfirmationNumber();
                                    showStatusLayoutNoRide();
                                }

                                @Override
                                public void onFailure(String message) {
                                    showStatusLayoutNoRide();
                                }
                            });
                } catch (Exception e) {
                    showStatusLayoutNoRide();
                }


            } else {
                showStatusLayoutNoRide();
            }


            // This rule decides the prompt last, since setDestinationVIEW is the same view the
            // block above set. A destination counts when either coordinate is non-zero and its
            // first address line is not "TBD", and then the prompt is hidden; otherwise it shows
            // only on EN_ROUTE, ON_LOCATION and MADE_PICKUP. Example: a ride whose destination
            // line reads "TBD" shows the prompt when EN_ROUTE and hides it when CAR_ASSIGN.
            if (rideStatus != null && rideStatus.getDestinationLocation() != null &&
                    (
                            rideStatus.getDestinationLocation().getLatitude() != 0 ||
                                    rideStatus.getDestinationLocation().getLongitude() != 0
                    ) && !rideStatus.getDestinationLocation().getAddressLine(0).matches("TBD")
                    ) {
                Console.wtf(TAG, "showStatusLayout2 setdestgone 2");
                setDestinationVIEW.setVisibility(View.GONE);
            } else if (showStatus == Status.EN_ROUTE || showStatus ==
                    Status.ON_LOCATION ||
                    showStatus ==
                            Status.MADE_PICKUP) {
                Console.wtf(TAG, "showStatusLayout2 setdestvisible 1");
                setDestinationVIEW.setVisibility(View.VISIBLE);
            } else {
                Console.wtf(TAG, "showStatusLayout2 setdestgone 1");
                setDestinationVIEW.setVisibility(View.GONE);
            }

    }

    /**
     * Each show helper only makes views visible and never hides any, so callers run
     * hideAllStatuses first.
     */
    private void showNew() {


        Console.wtf(TAG, "showNew yay");

        currentRideNewCarassignTOPRL.setVisibility(View.VISIBLE);
    }

    /**
     * NEW and CAR_ASSIGN use the same panel and differ only in the text their field setters write.
     */
    private void showCarAssign() {
        currentRideNewCarassignTOPRL.setVisibility(View.VISIBLE);
    }

    private void showEnRoute() {
        currentRideMapRL.setVisibility(View.VISIBLE);
        currentRideMapOverlayRL.setVisibility(View.VISIBLE);
        currentRideMapCancelVIEW.setVisibility(View.VISIBLE);
        arrivalTimeView.setVisibility(View.VISIBLE);
    }

    private void showOnLocation() {
        currentRideMapRL.setVisibility(View.VISIBLE);
        currentRideMapOverlayRL.setVisibility(View.VISIBLE);
        currentRideOnLocationRL.setVisibility(View.VISIBLE);
    }

    private void showMadePickup() {
        currentRideMapRL.setVisibility(View.VISIBLE);
        currentRideMapOverlayRL.setVisibility(View.VISIBLE);
        arrivalTimeView.setVisibility(View.VISIBLE);
    }

    private void showNoRide() {
        currentRideNoRideRL.setVisibility(View.VISIBLE);
    }

    private void showCancelled() {
        currentRideCancelledRL.setVisibility(View.VISIBLE);
    }

    /**
     * Showing the rating screen takes the lock, so status updates cannot replace it while the
     * rider rates.
     */
    private void showDroppedOff() {
        ratingScreenLock = true;
        currentRideDroppedOffRL.setVisibility(View.VISIBLE);
    }

    private void showGPSLost() {
        currentRideDriverPositionLostRL.setVisibility(View.VISIBLE);
    }



    /**
     * Hides every status panel plus the map, its overlay, the cancel row and the arrival row; the
     * arrival text view itself and the destination prompt are left as they are.
     */
    private void hideAllStatuses() {
        currentRideNewCarassignTOPRL.setVisibility(View.GONE);
        currentRideDriverPositionLostRL.setVisibility(View.GONE);
        currentRideDroppedOffRL.setVisibility(View.GONE);
        currentRideCancelledRL.setVisibility(View.GONE);
        currentRideNoRideRL.setVisibility(View.GONE);
        currentRideMapRL.setVisibility(View.GONE);
        currentRideMapOverlayRL.setVisibility(View.GONE);
        arrivalTimeView.setVisibility(View.GONE);
        currentRideMapCancelVIEW.setVisibility(View.GONE);
        currentRideOnLocationRL.setVisibility(View.GONE);
    }

    private void showStatusLayoutText() {
        showCarAssign();
    }

    /**
     * Showing the map panel also builds a map fragment through initializeMapFragment.
     */
    private void showStatusLayoutMap () {
        currentRideMapRL.setVisibility(View.VISIBLE);
        initializeMapFragment();
    }

    private void showStatusLayoutNoRide() {
        showNoRide();
    }

    private void showStatusLayoutCancelled() {
        showCancelled();
    }

    /**
     * Shows the rating screen for the ride just ended, then clears Global's ride and disconnects
     * the socket. The listeners keep their own reference to ride, so Submit still has its
     * confirmation number after Global is cleared.
     */
    private void showStatusLayoutDroppedOff(IRideRide ride) {
        showDroppedOff();


        setupDroppedOffListeners(ride);

        Console.wtf(TAG, "Updating global ride 2");
        Global.setmCurrentRide(null, "CRSF 1297");


        if (WebSocketHelper.isSocketRunning()) {
            WebSocketHelper.getmClient().disconnectClient();
        }

    }

    Button buttonSkip;
    Button buttonSubmit;


    RatingBar mRatingBar;
    EditText mTextComments;

    TextView mTextArrivalTime;
    /**
     * Skip and a successful Submit both release the rating lock, switch the content to a new ride
     * screen and clear the consumer session.
     */
    private void setupDroppedOffListeners(final IRideRide ride) {
        // Set up dropped off listeners

        buttonSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ratingScreenLock = false;
                Console.wtf(TAG, "NRF instance 3");

                NewRideFragment rideFragment = new NewRideFragment();
                Global.getInstance().setLastSeenNewRideFragment(rideFragment);

                FragmentActivity activity = CurrentRideStatusFragment.this.getActivity();
                if (activity != null && activity instanceof HomeActivity) {
                    ((HomeActivity)CurrentRideStatusFragment.this.getActivity()).switchContent(rideFragment);
                }

                ConsumerSession.clearConsumerSession();
            }

        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A rating of zero means none was chosen. The rating is truncated to an int, so
                // 3.5 stars sends 3.
                if (mRatingBar.getRating() > 0) {
                        ratingScreenLock = false;
                        ProgressService.showProgress(mContext, R.string.please_wait, false);
                        int rating = (int) mRatingBar.getRating();
                        String comments = FormHelper.textFromEdit(mTextComments);
                        String cn = ride.getConfirmationNumber();

                        TransportationJsonClientUsage.submitRating(mContext, rating, comments, cn, new TransportationJsonResponseHandler.TransportationCallback() {
                            private void onCompleted() {
                                FormHelper.alert(mContext, R.string.thanks, R.string.thanks_for_the_feedback);
                                Console.wtf(TAG, "NRF instance 4");
                                NewRideFragment rideFragment = new NewRideFragment();
                                Global.getInstance().setLastSeenNewRideFragment(rideFragment);

                                FragmentActivity activity = CurrentRideStatusFragment.this.getActivity();
                                if (activity != null && activity instanceof HomeActivity) {
                                    ((HomeActivity)CurrentRideStatusFragment.this.getActivity()).switchContent(rideFragment);
                                }

                                ConsumerSession.clearConsumerSession();
                            }

                            @Override
                            public void onSuccess(JSONObject data) {
                                ProgressService.dismissProgress("CRSF4");
                                ProgressService.showProgress(mContext, "Reading config...", false);
                                String accountID = ConsumerIDs.getAccountID(mContext);
                                Time nowTime = new Time();

                                nowTime.setToNow();

                                // The config is read again only when it was never read or the last
                                // read was more than 60000 ms ago; a submit 45 s after the last
                                // read goes straight to onCompleted. The time is stamped before
                                // the request, so a failed read also counts as a read.
                                if (Global.lastObtainConfig == null || nowTime.toMillis(false) - Global.lastObtainConfig.toMillis(false) > 60000) {
                                    Global.lastObtainConfig = new Time();
                                    Global.lastObtainConfig.setToNow();
                                    ConfigProvider.obtainConfig(mContext, accountID, new ConfigProvider.Callback() {
                                                @Override
                                                public void onSuccess(JSONObject config) {
                                                    ProgressService.dismissProgress("CRSF5");
                                                    onCompleted();
                                                }

                                                @Override
                                                public void onFailure(String message) {
                                                    ProgressService.dismissProgress("CRSF6");
                                                    FormHelper.showShortToast(mContext, "Can't read config");
                                                    onCompleted();
                                                }
                                            }
                                    );


                                } else {
                                    // Config was read recently, finish without reading it again
                                    ProgressService.dismissProgress("CRSF5");
                                    onCompleted();
                                }

                            }

                            @Override
                            public void onFailure(String message) {
                                ProgressService.dismissProgress("CRSF7");
                                FormHelper.alert(mContext, message);
                            }
                        });


                } else {
                    FormHelper.alert(mContext, R.string.please_select_a_rating);
                }
            }

        });
    }

    private void showStatusLayoutMadePickup() {
        initializeMapFragment();
        showMadePickup();
    }

    private void showStatusLayoutOnLocation(IRideRide rideStatus) {
        setOnLocationTextFields(rideStatus);
        showOnLocation();
    }

    private void showStatusLayoutEnRoute() {
        showEnRoute();
    }

    private void showStatusLayoutCarAssign(IRideRide rideStatus) {
        setCarAssignTextFields(rideStatus);
        showCarAssign();
    }

    private void showStatusLayoutNew(IRideRide rideStatus) {
        Console.wtf(TAG, "showStatusLayoutNew triggered");
        setNewTextFields(rideStatus);
        showNew();
    }

    /**
     * Fills the shared text panel for a car-assigned ride. Nothing happens while the fragment has
     * no activity, since the strings come from its resources; without a driver, the middle and
     * bottom data keep their earlier text.
     */
    private void setCarAssignTextFields(IRideRide rideStatus) {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }



        currentRideTextHeadlineTV.setText(getActivity().getResources().getString(R.string.car_has_been_assigned));
        currentRideTextConfirmationNumberTV.setText(rideStatus.getConfirmationNumberToShow());
        currentRideTextMiddleLabelTV.setText(getActivity().getResources().getString(R.string.car_number));
        currentRideTextBottomLabelTV.setText(getActivity().getResources().getString(R.string.driver_name));
        IRideDriver driver = rideStatus.getDriver();

        if (driver != null) {

            // The company prefixes the car number unless it is null, the text "null" or empty:
            // company "A" with car "12" shows "A 12", while no company shows "12".
            if (driver.getServicingCompany() != null && !driver.getServicingCompany().matches("null") && !driver.getServicingCompany().matches("")) {
                currentRideTextMiddleDataTV.setText(driver.getServicingCompany() + " " + driver.getCarNumber());
            } else {
                currentRideTextMiddleDataTV.setText(driver.getCarNumber());
            }

            currentRideTextBottomDataTV.setText(driver.getFirstName() + " " + driver.getLastName());
        }
    }

    /**
     * Fills the shared text panel for a ride still waiting for a car; each field falls back from
     * the ride to the session, and the confirmation number to Global.activeConfNum. A session
     * destination that formats to an empty string leaves the bottom text as it was, and with no
     * destination anywhere it reads "TBD".
     */
    private void setNewTextFields(IRideRide rideStatus) {
        currentRideTextHeadlineTV.setText(getResources().getString(R.string.please_wait_while_we_find_you_a_vehicle));
        if (rideStatus.getConfirmationNumberToShow() != null) {
            currentRideTextConfirmationNumberTV.setText(rideStatus.getConfirmationNumberToShow());
        } else {
            currentRideTextConfirmationNumberTV.setText(Global.activeConfNum);
        }
        currentRideTextMiddleLabelTV.setText("Pickup Address");
        currentRideTextBottomLabelTV.setText("Destination Address");

        //We should have a pickup location
        Address address = rideStatus.getPickupLocation();
        String pickup;

        if  (address != null) {
            pickup = MapHelper.formatAddress(address);
            currentRideTextMiddleDataTV.setText(pickup);
        }
        else if (ConsumerSession.getmPickupLocation() != null) {
            pickup = MapHelper.formatAddress(ConsumerSession.getmPickupLocation());
            currentRideTextMiddleDataTV.setText(pickup);
        }
        else {
            currentRideTextMiddleDataTV.setText("");
        }

        String destination = "";
        address = rideStatus.getDestinationLocation();

        if(address != null){
            destination = MapHelper.formatAddress(address);
            currentRideTextBottomDataTV.setText(destination);
        }
        else if (ConsumerSession.mDestinationLocation != null) {
            destination = MapHelper.formatAddress(ConsumerSession.mDestinationLocation);
            if (destination.length() > 0) {
                currentRideTextBottomDataTV.setText(destination);
            }
        }
        else{
            currentRideTextBottomDataTV.setText("TBD");
        }

    }

    /**
     * Fills the on-location panel from the driver: name, photo and a line of car details. Nothing
     * changes when the ride has no driver.
     */
    private void setOnLocationTextFields(IRideRide rideStatus) {
        IRideDriver driver = rideStatus.getDriver();



        if(driver != null){
            String driverName = driver.getFirstName();
            String lastName = driver.getLastName();
            // The name is shown only with a non-empty first name; the last name is appended as it
            // is.
            if(driverName !=null && driverName.length() > 0){
                currentRideOnLocationDriverNameTV.setText(driverName + " " + lastName);
            }

            String imageUrl = driver.getImagePath();
            if (imageUrl != null && imageUrl.length() > 0) {
                // The access token is appended as a query parameter to the photo URL, and the
                // image loader caches the result in memory and on disk.
                imageUrl = imageUrl + "?access_token=" + Global.authorizeModel.getAccessToken();
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory()
                        .cacheOnDisc()
                        .build();
                ImageLoader.getInstance().displayImage(imageUrl, currentRideOnLocationDriverImageIV, options);
            }


            String color = driver.getColor();
            String year = driver.getYear();
            String make = driver.getMake();
            String model = driver.getModel();
            String vehicleType = driver.getVehicleType();
            String liscensePlate = driver.getLicensePlate();
            String servcoName = driver.getServicingCompany();
            String carNumber = driver.getCarNumber();
            String carInfo = "";

            // Each part is added only when it is non-null, not empty and not the text "null".
            // Company and car number come first, the car number ending the line; colour, year,
            // make, model and plate follow only when the default_service_type resource does not
            // read "6". With company "A", number "7" and nothing else set, the text is "A ", the
            // car-number label, " 7" and a line break.
            if(servcoName != null && !servcoName.matches("") && !servcoName.matches("null")){
                carInfo += servcoName + " ";
            }

            if (carNumber != null && !carNumber.matches("") && !carNumber.matches("null")) {
                carInfo += getActivity().getResources().getString(R.string.car_number) + " " + carNumber + "\n";
            }
            if(!getActivity().getResources().getString(R.string.default_service_type).matches("6")) {

                if (color != null && !color.matches("") && !color.matches("null")) {
                    carInfo += color + " ";
                }
                if (year != null && !year.matches("") && !year.matches("null")) {
                    carInfo += year + " ";
                }
                if (make != null && !make.matches("") && !make.matches("null")) {
                    carInfo += make + " ";
                }
                if (model != null && !model.matches("") && !model.matches("null")) {
                    carInfo += model + " ";
                }

                if (liscensePlate != null && !liscensePlate.matches("") && !liscensePlate.matches("null")) {
                    carInfo += getActivity().getResources().getString(R.string.license_plate) + " " + liscensePlate + " ";
                }
            }



            currentRideOnLocationDriverMessageTV.setText(carInfo);

        }
    }

    private void transitionFromNewToCarAssign() {


        currentRideTextHeadlineTV.setVisibility(View.GONE);
        currentRideTextConfirmationNumberTV.setVisibility(View.GONE);
        currentRideTextMiddleLabelTV.setVisibility(View.GONE);
        currentRideTextMiddleDataTV.setVisibility(View.GONE);
        currentRideTextBottomLabelTV.setVisibility(View.GONE);
        currentRideTextBottomDataTV.setVisibility(View.GONE);

        UIThread.postActionDelayed(new Runnable() {
            @Override
            public void run() {
                currentRideTextHeadlineTV.setVisibility(View.VISIBLE);
                currentRideTextConfirmationNumberTV.setVisibility(View.VISIBLE);
                currentRideTextMiddleLabelTV.setVisibility(View.VISIBLE);
                currentRideTextMiddleDataTV.setVisibility(View.VISIBLE);
                currentRideTextBottomLabelTV.setVisibility(View.VISIBLE);
                currentRideTextBottomDataTV.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    private void hideStatusLayoutMap() {
        currentRideMapRL.setVisibility(View.GONE);
    }

    private void hideStatusLayoutText() {
        currentRideNewCarassignTOPRL.setVisibility(View.GONE);
    }

    private void hideStatusLayoutNew() {
        hideStatusLayoutText();
    }

    private void hideStatusLayoutCarAssign() {
        hideStatusLayoutText();
    }

    /**
     * The map-state hide helpers turn the arrival text view back on, so it is visible when a map
     * panel is next shown; hideAllStatuses never touches that view.
     */
    private void hideStatusLayoutEnRoute() {
        mTextArrivalTime.setVisibility(View.VISIBLE);
        currentRideMapOverlayRL.setVisibility(View.GONE);
        currentRideMapRL.setVisibility(View.GONE);
        currentRideMapCancelVIEW.setVisibility(View.GONE);

    }

    private void hideStatusLayoutOnLocation() {
        mTextArrivalTime.setVisibility(View.VISIBLE);
        currentRideOnLocationRL.setVisibility(View.GONE);
        currentRideMapOverlayRL.setVisibility(View.GONE);
        currentRideMapRL.setVisibility(View.GONE);
    }

    private void hideStatusLayoutMadePickup() {
        mTextArrivalTime.setVisibility(View.VISIBLE);
        currentRideMapOverlayRL.setVisibility(View.GONE);
        currentRideMapRL.setVisibility(View.GONE);

    }

    private void hideStatusLayoutDroppedOff() {
        currentRideDroppedOffRL.setVisibility(View.GONE);
    }

    private void hideStatusLayoutCancelled() {
        currentRideCancelledRL.setVisibility(View.GONE);
    }

    private void hideStatusLayoutNoRide() {
        currentRideNoRideRL.setVisibility(View.GONE);
    }

    View header;
    ImageButton sidebarToggleBut;
    ImageView iconAnimation;

    //Current Ride Screen Views

    RelativeLayout currentRideNewCarassignTOPRL;
    RelativeLayout currentRideMapRL;
    RelativeLayout currentRideOnLocationRL;
    RelativeLayout currentRideMapOverlayRL;
    RelativeLayout currentRideDroppedOffRL;

    RelativeLayout currentRideCancelledRL;

    RelativeLayout currentRideNoRideRL;

    RelativeLayout currentRideDriverPositionLostRL;

    Button currentRideMapCancelButton;
    Button currentRideNewCarassignCancelButton;

    TextView currentRideTextHeadlineTV;
    TextView currentRideTextConfirmationNumberTV;
    TextView currentRideTextMiddleLabelTV;
    TextView currentRideTextMiddleDataTV;
    TextView currentRideTextBottomLabelTV;
    TextView currentRideTextBottomDataTV;
    TextView currentRideOnLocationDriverNameTV;
    TextView currentRideOnLocationDriverMessageTV;
    ImageView currentRideOnLocationDriverImageIV;
    
    View setDestinationVIEW;
    View currentRideMapCancelVIEW;
    TransparentWrapper transparentWrapper;
    View arrivalTimeView;

    /**
     * Consecutive timer ticks that found the no-ride panel with a connected socket; reset by any
     * other reading and after each restart.
     */
    int numTimesShownNoRideWithConnectedSocket = 0;


    /**
     * Numeric ride statuses as returned by WebSocketClientUsage.getStatusID; resolveRideStatus
     * maps STATUS_LOADED to MADE_PICKUP and each other one to the Status of the same name.
     */
    private static final int STATUS_NEW = 0;
    private static final int STATUS_CAR_ASSIGN = 1;
    private static final int STATUS_EN_ROUTE = 2;
    private static final int STATUS_ON_LOCATION = 3;
    private static final int STATUS_LOADED = 4;
    private static final int STATUS_DROPPED_OFF = 5;
    private static final int STATUS_CANCELLED = 6;

    String estimatingArrivalMessage1;
    String estimatingArrivalMessage2;
    String estimatingArrivalMessage3;

    /**
     * Once the subscription to the job is confirmed, the waiting dialog is closed and the socket
     * subscribes to the job's driver as the next step.
     */
    @Subscribe
    public void consumerSubscribeJobCameIn(ConsumerSubscribeJobReceived consumerSubscribeJobReceived) {
        Console.wtf(TAG, "consumerSubscribeJobCameIn " + consumerSubscribeJobReceived.getMessage());

        ProgressService.dismissProgress("consumerSubscribeJobCameIn");
        WebSocketHelper.getmClient().subscribeToDriver();
    }

    /**
     * Writes a server-sent estimate as text: 0 minutes gives the under-a-minute wording, 1 the
     * one-minute wording, and any other count is put into the minutes text. With statusOnScreen at
     * MADE_PICKUP the "arriving" strings are used instead of the "car arriving" ones.
     * timeCalculated is set so updateTimeCalculated does not cover this estimate, and the text is
     * set in a posted action.
     */
    @Subscribe
    public void processGetHoursUpdate(GethoursResponse gethoursResponse) {
        timeCalculated = true;
        String message;

        switch (gethoursResponse.getMinutes()) {
            case 0:
                if (statusOnScreen == Status.MADE_PICKUP) {
                    message = ResourcesStorage.getString(mContext, R.string.arriving_in_less_than_a_minute);
                }
                else {
                    message = ResourcesStorage.getString(mContext, R.string.car_arriving_in_less_than_a_minute);
                }
                break;
            case 1:
                if (statusOnScreen == Status.MADE_PICKUP) {
                    message = ResourcesStorage.getString(mContext, R.string.arriving_in_a_minute);
                }
                else {
                    message = ResourcesStorage.getString(mContext, R.string.car_arriving_in_a_minute);
                }
                break;
            default:
                if (statusOnScreen == Status.MADE_PICKUP) {
                    message = ResourcesStorage.getString(mContext, R.string.arriving_in_more_a_minute_away, gethoursResponse.getMinutes());
                }
                else {
                    message = ResourcesStorage.getString(mContext, R.string.car_is_more_a_minute_away, gethoursResponse.getMinutes());
                }
                break;
        }
        UIThread.postActionDelayed(new Runnable() {
            @Override
            public void run() {
                mTextArrivalTime.setText(message);
            }
        }, 0);
    }

    @Subscribe
    public void userLocationUpdate(UserLocationInfoReturned userLocationInfoReturned) {
        Console.wtf(TAG, "User location update");
    }

    /**
     * Handles each car position: stores it, takes the ride from Global, moves the car marker,
     * reframes the map and requests a new estimate. Two passes run, the first keyed on
     * statusOnScreen (the timer's reading) and the second on currentStatus (ride data); when both
     * request an estimate, the second interrupts the first before issuing its own.
     */
    public void updateCarLocation(LocationUpdateReceived locationUpdateReceived) {
        // Always recalculate ETA if needed

        timeCalculated = false;




        mCurrentLocation = locationUpdateReceived.getLocationUpdate();

        if (isFake) {

            mCurrentLocation = fakeLocation;
        }


        // The ride is taken from Global on every update, replacing what a status event stored;
        // after a drop-off Global holds null and the method returns below.
        mCurrentRide = Global.getmCurrentRide();


        lastDriverPositionUpdate = new Time();
        lastDriverPositionUpdate.setToNow();


        // With the lost-position logic on and a map state showing, a fresh position hides the lost
        // panel at once instead of waiting for the next timer tick.
        if (currentRideDriverPositionLostRL != null && enableDriverPositionLostSystem && (statusOnScreen == Status.EN_ROUTE || statusOnScreen == Status.ON_LOCATION || statusOnScreen == Status.MADE_PICKUP)) {

            currentRideDriverPositionLostRL.setVisibility(View.GONE);
            currentRideMapRL.setVisibility(View.VISIBLE);
        }

        Console.wtf(TAG, "Mride showjawn");

        // With no ride (none yet, or dropped off) there is no car to show or estimate for.
        if (mCurrentRide == null) {
            return;
        }

        // The map may not have been created yet.
        if (mMapWrapper != null) {
            mMapWrapper.showCar(mCurrentRide.getDriver(), mCurrentLocation);
        }
        Console.wtf(TAG, "current status " + currentStatus.name());

        com.google.android.gms.maps.model.LatLng dropoff = null;



        // After pickup with a destination on record, the camera frames the car and the dropoff and
        // the estimate is measured to the dropoff, using the after-pickup wording.
        if (statusOnScreen == Status.MADE_PICKUP && mMapWrapper != null && Global.getmCurrentRide() != null && Global.getmCurrentRide().getDestinationLocation() != null) {
                dropoff = new com.google.android.gms.maps.model.LatLng(Global.getmCurrentRide().getDestinationLocation().getLatitude(), Global.getmCurrentRide().getDestinationLocation().getLongitude());
                if (isFake) {

                    dropoff = fakeLocation;
                }
                mMapWrapper.zoomOnCarAndDropoff(mCurrentLocation, dropoff);



                mEtaRequest = EtaDetector.calculateETA(mContext, mCurrentLocation, dropoff,
                        new EtaDetector.Callback() {

                            @Override
                            public void onTimeCalculated(int minutes) {
                                timeCalculated = true;
                                String message;
                                switch (minutes) {
                                    case EtaDetector.LESS_MINUTE:
                                        message = ResourcesStorage.getString(mContext, R.string.arriving_in_less_than_a_minute);
                                        break;
                                    case EtaDetector.MINUTE:
                                        message = ResourcesStorage.getString(mContext, R.string.arriving_in_a_minute);
                                        break;
                                    default:
                                        message = ResourcesStorage.getString(mContext, R.string.arriving_in_more_a_minute_away, minutes);
                                        break;
                                }
                                mTextArrivalTime.setText(message);
                            }

                            @Override
                            public void onFailure(String message) {
                                mTextArrivalTime.setText(R.string.can_not_estimate_arrival_time);
                            }
                        });

        }
        else {
            // Before pickup the camera frames the car and the pickup point and the estimate is
            // measured to the pickup, using the car-arriving wording.
            if (statusOnScreen == Status.EN_ROUTE) {
                if (mMapWrapper != null)
                    mMapWrapper.zoomOnCarAndDropoff(mCurrentLocation, new com.google.android.gms.maps.model.LatLng(Global.getmCurrentRide().getPickupLocation().getLatitude(), Global.getmCurrentRide().getPickupLocation().getLongitude()));
                mEtaRequest = EtaDetector.calculateETA(mContext, mCurrentLocation,

                        new com.google.android.gms.maps.model.LatLng(Global.getmCurrentRide().getPickupLocation().getLatitude(), Global.getmCurrentRide().getPickupLocation().getLongitude()),
                        new EtaDetector.Callback() {


                            @Override
                            public void onTimeCalculated(int minutes) {
                                timeCalculated = true;
                                String message;
                                switch (minutes) {
                                    case EtaDetector.LESS_MINUTE:
                                        message = ResourcesStorage.getString(mContext, R.string.car_arriving_in_less_than_a_minute);
                                        break;
                                    case EtaDetector.MINUTE:
                                        message = ResourcesStorage.getString(mContext, R.string.car_arriving_in_a_minute);
                                        break;
                                    default:
                                        message = ResourcesStorage.getString(mContext, R.string.car_is_more_a_minute_away, minutes);
                                        break;
                                }
                                mTextArrivalTime.setText(message);
                            }

                            @Override
                            public void onFailure(String message) {
                                mTextArrivalTime.setText(R.string.can_not_estimate_arrival_time);
                            }


                        });
            }
            else {
                // Any other on-screen state, such as ON_LOCATION or a picked-up ride without a
                // destination, shows the enjoy-the-ride text and sets dropoffNull so the
                // estimating message does not replace it.
                Console.d(TAG, "dropoffNull 1");
                dropoffNull = true;
                mTextArrivalTime.setText(R.string.enjoy_the_ride);
            }
        }



        // Second pass, keyed on the status from ride data; for MADE_PICKUP it frames the car with
        // the destination and measures the estimate to it.
        if (currentStatus == Status.MADE_PICKUP) {

            Console.wtf(TAG, "mCurrentRide");
            Address destLocation = mCurrentRide.getDestinationLocation();


            if (locationUpdateReceived != null && destLocation != null) {
                LatLng currentDest = MapHelper.fromAddress(destLocation);

                if (mMapWrapper != null) {
                    if (mCurrentLocation != null) {
                        if (currentDest != null) {
                            // A destination at 0,0 is treated as unset, and the camera frames the
                            // car alone by passing it twice.
                            if (currentDest.latitude == 0 && currentDest.longitude == 0) {
                                mMapWrapper.zoomOnCarAndPickup(mCurrentLocation, mCurrentLocation);

                            } else {
                                mMapWrapper.zoomOnCarAndPickup(mCurrentLocation, currentDest);
                            }
                        } else {
                            Console.wtf("StatusEnRouteFragment", "updateCarLocation pickupLocation was null");
                        }
                    } else {
                        Console.wtf("StatusEnRouteFragment", "updateCarLocation mCurrentLocation was null");
                    }
                } else {
                    Console.wtf("StatusEnRouteFragment", "updateCarLocation mMapWrapper null");
                }
                // Interrupting the previous request, possibly the one issued just above, leaves
                // only the request made below running.
                if (mEtaRequest != null) {
                    mEtaRequest.interruptRequest();
                }


                if (destLocation != null) {
                    dropoffNull = false;

                    // One second after the new request, if no estimate has come in yet
                    // (timeCalculated was reset at the top), the arrival text switches to the
                    // estimating message.
                    UIThread.postActionDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateTimeCalculated("UTC5");
                        }
                    }, 1000);

                    mEtaRequest = EtaDetector.calculateETA(mContext, mCurrentLocation,

                            currentDest,
                            new EtaDetector.Callback() {


                                @Override
                                public void onTimeCalculated(int minutes) {
                                    timeCalculated = true;
                                    String message;
                                    switch (minutes) {
                                        case EtaDetector.LESS_MINUTE:
                                            message = ResourcesStorage.getString(mContext, R.string.arriving_in_less_than_a_minute);
                                            break;
                                        case EtaDetector.MINUTE:
                                            message = ResourcesStorage.getString(mContext, R.string.arriving_in_a_minute);
                                            break;
                                        default:
                                            message = ResourcesStorage.getString(mContext, R.string.arriving_in_more_a_minute_away, minutes);
                                            break;
                                    }
                                    mTextArrivalTime.setText(message);
                                }

                                @Override
                                public void onFailure(String message) {
                                    mTextArrivalTime.setText(R.string.can_not_estimate_arrival_time);
                                }


                            });
                }




            } else {
                Console.wtf(TAG, "latlng or dropoff null");

                // Without a destination the rider is simply told to enjoy the ride, and
                // dropoffNull keeps the estimating message from replacing that.
                if (destLocation == null) {
                    dropoffNull = true;
                    mTextArrivalTime.setText("Enjoy the Ride!");
                } else {
                    dropoffNull = false;
                    mTextArrivalTime.setText(R.string.driver_location_unavailable);
                }
            }
        }
        else if (currentStatus == Status.EN_ROUTE || currentStatus == Status.ON_LOCATION){
            // Before pickup the destination does not matter, so dropoffNull is cleared and the
            // estimate is measured to the pickup point.
            dropoffNull = false;
            Address pickupLocation = mCurrentRide.getPickupLocation();
            if (locationUpdateReceived != null && pickupLocation != null) {
                LatLng currentPickup = MapHelper.fromAddress(pickupLocation);

                if (mMapWrapper != null) {
                    if (mCurrentLocation != null) {
                        if (currentPickup != null) {
                            mMapWrapper.zoomOnCarAndPickup(mCurrentLocation, currentPickup);
                        } else {
                            Console.wtf("StatusEnRouteFragment", "updateCarLocation pickupLocation was null");
                        }
                    } else {
                        Console.wtf("StatusEnRouteFragment", "updateCarLocation mCurrentLocation was null");
                    }
                }
                else {
                    Console.wtf("StatusEnRouteFragment", "updateCarLocation mMapWrapper null");
                }
                if (mEtaRequest != null) {
                    mEtaRequest.interruptRequest();
                }


                // As after pickup: the estimating message appears one second later if this request
                // has not answered by then.
                UIThread.postActionDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateTimeCalculated("UTC6");
                    }
                }, 1000);

                mEtaRequest = EtaDetector.calculateETA(mContext, mCurrentLocation,

                        currentPickup,
                        new EtaDetector.Callback() {


                            @Override
                            public void onTimeCalculated(int minutes) {
                                timeCalculated = true;
                                final String message;
                                switch (minutes) {
                                    case EtaDetector.LESS_MINUTE:
                                        message = ResourcesStorage.getString(mContext, R.string.car_arriving_in_less_than_a_minute);
                                        break;
                                    case EtaDetector.MINUTE:
                                        message = ResourcesStorage.getString(mContext, R.string.car_arriving_in_a_minute);
                                        break;
                                    default:
                                        message = ResourcesStorage.getString(mContext, R.string.car_is_more_a_minute_away, minutes);
                                        break;
                                }

                                // This callback sets the text in a posted action, while the other
                                // estimate callbacks set it directly.
                                UIThread.postActionDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mTextArrivalTime.setText(message);
                                    }
                                }, 0);
                            }

                            @Override
                            public void onFailure(String message) {
                                mTextArrivalTime.setText(R.string.can_not_estimate_arrival_time);
                            }


                        });
            }
            else {
                Console.wtf(TAG, "latlng or pickup null");

                // Without a pickup location there is nothing to measure the car against.
                mTextArrivalTime.setText(R.string.driver_location_unavailable);

            }
        }

    }

    /**
     * Shows the three-dot estimating message while no estimate has come in since the last car
     * position, the arrival view exists and a destination is expected; from only labels the caller
     * in the log.
     */
    public void updateTimeCalculated(String from) {
        Console.wtf(TAG, "updateTimeCalculated from " + from);
        if (!timeCalculated && mTextArrivalTime != null && !dropoffNull) {
            mTextArrivalTime.setText(estimatingArrivalMessage3);
            UIThread.postActionDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 750);
        }
    }

    /**
     * Latest car position, or the map camera's target before the first car update; the camera
     * listener draws the car marker there.
     */
    LatLng mCurrentLocation;
    /**
     * Set on the first camera change, once the map has drawn.
     */
    boolean mIsMapLoaded;

    /**
     * Bus entry point for car positions; the work happens in updateCarLocation.
     */
    @Subscribe
    public void processLocationUpdate(LocationUpdateReceived locationUpdateReceived) {
            updateCarLocation(locationUpdateReceived);
        Console.wtf(TAG, "Car Location Update");
    }

    /**
     * A status event with a ride becomes the current ride and is resolved; one without a ride is
     * only logged, so it never moves the page to NO_RIDE.
     */
    @Subscribe
    public void processStatusUpdate(StatusUpdateReceived statusUpdateReceived) {
        Console.wtf(TAG, "processStatusUpdate");
        if (statusUpdateReceived.getRide() != null) {
            Console.wtf(TAG, "processStatusUpdate 1639 not null");
            mCurrentRide = statusUpdateReceived.getRide();
            resolveRideStatus(mCurrentRide, "1181");
        }
        else {
            Console.wtf(TAG, "processStatusUpdate on null ride");
        }

    }

    /**
     * Heartbeats are only logged and change no state.
     */
    @Subscribe
    public void processHeartbeat(SocketHeartbeatReceived socketHeartbeatReceived) {
        Console.wtf(TAG, "processHeartbeat " + socketHeartbeatReceived.getReceived().format2445());
    }

    /**
     * Sends the chosen destination for the current ride to the server. Each of the three success
     * forms (object, array or plain text) stores the destination in the ride, posts
     * ResetCurrentRideFragmentEvent and hides the destination prompt; a failure is only logged,
     * and the prompt stays as it was.
     */
    @Subscribe
    public void processSetDestinationRequest(final SetDestinationRequest setDestinationRequest) {
        Console.wtf(TAG, "processSetDestinationRequest ");

        // A page that showed the ride from Global has had no status or location event yet.
        if (mCurrentRide == null) {
            mCurrentRide = Global.getmCurrentRide();
        }

        TransportationJsonClientUsage.setDestinationOAuth(mContext, mCurrentRide.getConfirmationNumber(), setDestinationRequest.getmDestinationAddress(), new TransportationJsonResponseHandler.TransportationCallback() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                Console.wtf(TAG, "processSetDestinationRequest 1onSuccess " + data.toString());
                mCurrentRide.setDestinationLocation(setDestinationRequest.getmDestinationAddress());

                mainThreadEventBus.post(new ResetCurrentRideFragmentEvent());
                setDestinationVIEW.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(JSONArray data) {
                super.onSuccess(data);
                Console.wtf(TAG, "processSetDestinationRequest 2onSuccess " + data.toString());
                mCurrentRide.setDestinationLocation(setDestinationRequest.getmDestinationAddress());
                mainThreadEventBus.post(new ResetCurrentRideFragmentEvent());
                setDestinationVIEW.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                Console.wtf(TAG, "processSetDestinationRequest onFailure " + message);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                Console.wtf(TAG, "processSetDestinationRequest 3onSuccess " + response);
                mCurrentRide.setDestinationLocation(setDestinationRequest.getmDestinationAddress());
                mainThreadEventBus.post(new ResetCurrentRideFragmentEvent());
                setDestinationVIEW.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stops location updates, leaves the bus so no events arrive while away, bumps the chain
     * counter so the pending active-job step ends, and pauses the timer's checks; the Timer thread
     * itself keeps running until onDestroy.
     */
    @Override
    public void onPause() {
        Console.wtf(TAG, "onPause");
        super.onPause();


        BetterLocationManager.disconnectClient();


        removeFromEventBus();

        activeJobChain++;

        if (screenCheckerThread.isAlive()) {
            screenCheckerThread.interrupt();
        }

        isPageShowing = false;
    }

    /**
     * Cancelling the Timer ends its thread and its scheduled task, which otherwise keeps firing
     * after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (screenCheckerTimer != null) {
            screenCheckerTimer.cancel();
        }
        // The searching animation reposts itself while the ride is NEW; it ends with the fragment.
        handler.removeCallbacks(searchAnimationRunnable);
        super.onDestroy();
    }

    /**
     * Set while the rating screen is up; resolveRideStatus does not redraw a changed status while
     * it holds. onResume, Skip and a valid Submit clear it.
     */
    boolean ratingScreenLock = false;


    // Checks the on-screen status every 15 seconds while the page shows; its timer is cancelled
    // when the fragment is destroyed.

    volatile Timer screenCheckerTimer;

    /**
     * Runs once to create the Timer and schedule the checking task, then returns; the checks
     * themselves run on the Timer's own thread. The Timer is stored in the volatile field so that
     * onDestroy, on the UI thread, sees it.
     */
    Thread screenCheckerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            Timer timer = new Timer("OnScreenStatusCheckerTimer");
            screenCheckerTimer = timer;
            final TimerTask onScreenCheckerTimerTask = new TimerTask() {
              @Override
              public void run() {
                  if (isPageShowing) {
                      statusOnScreen = figureOutStatusOnScreen();


                      // Position-lost logic for the map states: with no position ever received,
                      // the lost panel appears on exactly the second such tick, and later ticks do
                      // not post it again; a position older than 30000 ms shows it on every tick,
                      // and a fresher one restores the map. A last update 40 s before a tick gives
                      // the lost panel, 10 s gives the map.
                      if (enableDriverPositionLostSystem && (statusOnScreen == Status.EN_ROUTE || statusOnScreen == Status.ON_LOCATION || statusOnScreen == Status.MADE_PICKUP)) {
                          Time now = new Time();
                          now.setToNow();

                          if (lastDriverPositionUpdate == null) {
                              nullDriverPositionChecks++;
                              if (nullDriverPositionChecks == 2) {
                                  // View changes are posted through UIThread because this code
                                  // runs on the Timer thread.
                                  UIThread.postAction(new Runnable() {
                                      @Override
                                      public void run() {
                                          currentRideDriverPositionLostRL.setVisibility(View.VISIBLE);
                                          currentRideMapRL.setVisibility(View.GONE);
                                      }
                                  });
                              }
                          } else if (now.toMillis(false) - lastDriverPositionUpdate.toMillis(false) > 30000) {
                              nullDriverPositionChecks = 0;
                              UIThread.postAction(new Runnable() {
                                  @Override
                                  public void run() {
                                      currentRideDriverPositionLostRL.setVisibility(View.VISIBLE);
                                      currentRideMapRL.setVisibility(View.GONE);
                                  }
                              });
                          } else {
                              nullDriverPositionChecks = 0;
                              UIThread.postAction(new Runnable() {
                                  @Override
                                  public void run() {
                                      currentRideMapRL.setVisibility(View.VISIBLE);
                                      currentRideDriverPositionLostRL.setVisibility(View.GONE);
                                  }
                              });
                          }
                      }
                  }
              }
            };
            // First check 1000 ms after scheduling, then every 15000 ms at a fixed rate.
            timer.scheduleAtFixedRate(onScreenCheckerTimerTask, 1000, 15000);
        }
    });


}
