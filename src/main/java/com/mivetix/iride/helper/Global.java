package com.mivetix.iride.helper;

import android.location.Address;
import android.location.Location;
import android.text.format.Time;
import android.util.DisplayMetrics;

import com.mivetix.iride.fragments.CurrentRideStatusFragment;
import com.mivetix.iride.fragments.NewRideFragment;
import com.mivetix.iride.model.IRideRide;
import com.mivetix.iride.model.Ride;
import com.mivetix.iride.model.UDFOutput;
import com.mivetix.iride.services.providers.login.AuthorizeModel;

import org.json.JSONObject;

import java.util.List;

/**
 * App-wide state shared by the screens and services. The static fields live for the whole
 * process; the singleton keeps the last NewRideFragment and CurrentRideStatusFragment seen, so
 * services can reach the screen that is showing.
 */
public class Global {

    private static final String TAG = "Global";

    /** Login result; its access token and state are appended to the API calls. */
    public static AuthorizeModel authorizeModel;

    /** Confirmation number of the active job; IRideRide matches it as a regular expression. */
    public static String activeConfNum;

    public static Ride currentRide;
    /**
     * Set by RideActivity just before it returns 1701 or 1702. Like every static here, it is not
     * saved with instance state and is null again after the process restarts.
     */
    public static Ride rideToRerequest;
    public static Location mostRecentLocation;
    public static Address selectedAddress;
    public static DisplayMetrics displayMetrics;
    public static JSONObject lastFilterJSONData;
    public static List<UDFOutput> setUDFs;

    /** Null until the first config or availability request has been made. */
    public static Time lastObtainConfig;
    public static Time lastCheckAvailability;

    /** The nearby car's minutes and the car type picked on the map, for the booking screen. */
    public static int timeInMarker;
    public static String selectedCar;

    /** True until the first camera move has been handled. */
    public static boolean appJustStarted = true;
    public static boolean isJobActive;
    public static boolean hasGPSLock;
    public static boolean onPause;
    public static boolean rideNowFlag;
    public static boolean zoomFlag;
    public static boolean wasAddressSelected;
    public static boolean currentRideSetDestActivated;

    /**
     * Separate from currentRide, which holds a Ride. This IRideRide changes only through
     * setmCurrentRide.
     */
    private static IRideRide mCurrentRide;

    private static Global mInstance;

    private NewRideFragment mLastSeenNewRideFragment;
    private CurrentRideStatusFragment mLastSeenCurrentRideStatusFragment;

    private Global() {
    }

    /**
     * Synchronized so that threads asking at the same time get the same instance.
     */
    public static synchronized Global getInstance() {
        if (mInstance == null) {
            mInstance = new Global();
        }
        return mInstance;
    }

    public static IRideRide getmCurrentRide() {
        return mCurrentRide;
    }

    /**
     * @param from a tag naming the caller, logged so the last writer can be traced
     */
    public static void setmCurrentRide(IRideRide ride, String from) {
        // Logged on every set, including a set to null.
        Console.wtf(TAG, "current ride set from " + from);
        mCurrentRide = ride;
    }

    public NewRideFragment getLastSeenNewRideFragment() {
        return mLastSeenNewRideFragment;
    }

    /**
     * Null until set. Nothing here clears it when the fragment leaves the screen.
     */
    public void setLastSeenNewRideFragment(NewRideFragment fragment) {
        mLastSeenNewRideFragment = fragment;
    }

    public CurrentRideStatusFragment getLastSeenCurrentRideStatusFragment() {
        return mLastSeenCurrentRideStatusFragment;
    }

    public void setLastSeenCurrentRideStatusFragment(CurrentRideStatusFragment fragment) {
        mLastSeenCurrentRideStatusFragment = fragment;
    }
}
