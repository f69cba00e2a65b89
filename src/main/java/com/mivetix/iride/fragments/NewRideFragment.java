/*
 * The ride booking map screen. Each time the camera settles, it asks the server what is available
 * at that spot. It then refreshes the filter label and vehicle list, draws nearby cars as rotated
 * markers, loads pickup points into a wheel and reverse-geocodes the address. The ride now and
 * ride later buttons start a chain of activities (address, account UDFs, ride information, airline
 * information, comments, destination). Their results come back through onActivityResult by request
 * code and end by switching the home content. State is shared through static fields, Global and
 * ConsumerSession; location and pickup events arrive on the Otto bus, and a timer repeats the
 * nearby car lookup after each answer.
 */
package com.mivetix.iride.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Layout;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dpizarro.uipicker.library.picker.PickerUIListView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.otto.Subscribe;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.AddressActivity;
import com.mivetix.iride.activities.AirlineInformationActivity;
import com.mivetix.iride.activities.CreditCardActivity;
import com.mivetix.iride.activities.DestinationActivity;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.activities.RideActivity;
import com.mivetix.iride.activities.RideInformationActivity;
import com.mivetix.iride.activities.RideNowCommentsActivity;
import com.mivetix.iride.activities.udf.AccountUDFActivity;
import com.mivetix.iride.adapters.CarListItemAdapter;
import com.mivetix.iride.events.GlobalEventBus;
import com.mivetix.iride.events.MainThreadEventBus;
import com.mivetix.iride.events.ottoevents.UpdatePickupFromAddress;
import com.mivetix.iride.events.ottoevents.UserLocationInfoReturned;
import com.mivetix.iride.helper.AsyncTimer;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.helper.DownloadTimeDataTask;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.LocationHelper;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.helper.ParseDataResponse;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.RoundedImageView;
import com.mivetix.iride.helper.SessionManager;
import com.mivetix.iride.helper.SphericalUtil;
import com.mivetix.iride.helper.UDFStorage;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.helper.ViewUtils;
import com.mivetix.iride.map.GeocoderWrapper;
import com.mivetix.iride.map.SherlockMapFragment;
import com.mivetix.iride.model.BlackoutDateModel;
import com.mivetix.iride.model.CreateReservationType;
import com.mivetix.iride.model.CreditCardModel;
import com.mivetix.iride.model.PickUpPointModel;
import com.mivetix.iride.model.ServiceType;
import com.mivetix.iride.model.UDFv2Model;
import com.mivetix.iride.model.VehicleType;
import com.mivetix.iride.res.AppResources;
import com.mivetix.iride.res.AssemblyConfig;
import com.mivetix.iride.res.ResourcesStorage;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.runtime.PaymentType;
import com.mivetix.iride.runtime.VehicleFilter;
import com.mivetix.iride.runtime.VehicleFilter.UpdateStatus;
import com.mivetix.iride.services.BetterLocationManager;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.detectors.ActiveJobDetector;
import com.mivetix.iride.services.detectors.AirportDetector;
import com.mivetix.iride.services.detectors.NearbyCarsDetector;
import com.mivetix.iride.services.http.RequestAction;
import com.mivetix.iride.services.providers.ConfigProvider;
import com.mivetix.iride.view.ReservationControl;
import com.renlalix.wrappers.TransparentWrapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor already registers on the bus. onCreateView builds the views and adds the map and
 * car filter fragments, and the map's create action wires the camera listener and location
 * handler. onStart and onStop start and stop location updates and the refresh timer. Most network
 * callbacks write into shared view fields, so they assume the view created in onCreateView still
 * exists.
 */
public class NewRideFragment extends BasicFragment {

    /**
     * Set to true while checkPaymentType is refetching credit cards, so a second failing check
     * shows the credit card alert instead of fetching again. It is reset to false once that alert
     * is shown or the fetch fails, so the next tap starts over.
     */
    public static boolean couldntFindPaymentTypesFlag = false;

    // Static context
    private static GoogleMap msGoogleMap;
    /**
     * Static so the static and instance paths share it. onCreateView switches it to left and right
     * menus with the car filter as the secondary menu; onDestroyView puts back left only with full
     * screen touch.
     */
    private static SlidingMenu mMenu;
    /**
     * A pickup address handed in through setPickupAddress. onResume consumes it once (session
     * pickup, map move, address text) and then clears it. While it is set, populateCarOverlay asks
     * for a pickup marker check again after clearing the map.
     */
    private static Address mPickupAddress;

    /**
     * Minutes shown for the nearest car. It comes from the formula in populateCarOverlay or from
     * the ETA download, and is passed to DestinationActivity as "timeInMarker".
     */
    private int mNearByCarMinutes;
    /**
     * Holds the first car's Distance divided by 32187 in integer division, so any Distance below
     * 32187 stores 0.
     */
    private int mNearByCarMeters;
    /**
     * Vehicle type string of the current choice: the first type when the list is built, or the row
     * the user taps. Every write is mirrored into Global.selectedCar by setmSelectedCar.
     */
    private String mSelectedCar;
    // instance
    private GoogleMap mGoogleMap;
    CameraPosition cameraPositionUpdate;

    /**
     * Created in the map fragment's create action, so it stays null until a map exists; every
     * caller checks it, or the map, before use.
     */
    private LocationHandler mLocationHandler;
    /**
     * Shows either the reverse-geocoded address or the name of the chosen pickup point; the
     * geocoder only writes here while no pickup point is selected.
     */
    private TextView mAddressSearch;
    // Other App constants
    private static final String LATITUDE = "Latitude";
    private static final String LONGITUDE = "Longitude";
    /**
     * Decimal places used by lastLocationIsMessedUp when it compares the camera target with the
     * last known fix, so differences below about 0.00005 degrees count as equal.
     */
    private static final int SCALE = 4;
    /**
     * Fallback map coordinates. A camera sitting exactly on this pair is treated as "not yet
     * placed", and the next user fix jumps the map to the user.
     */
    private static final double DEFAULT_LATITUDE = 40.75974643306727;
    private static final double DEFAULT_LONGITUDE = -73.97369384765625;
    /**
     * A second pair that counts as "not yet placed" in userLocationUpdate; it differs from the
     * first pair only in the latitude's trailing digits, and userLocationUpdate2 does not check
     * it.
     */
    private static final double DEFAULT_LONGITUDE_LG = -73.97369384765625;
    private static final double DEFAULT_LATITUDE_LG = 40.759741099986385;

    /**
     * A further pair that both location update handlers treat as an unplaced camera.
     */
    private static final double GENY_DEFAULT_LATITUDE = 65.96670281088812;
    private static final double GENY_DEFAULT_LONGITUDE = -18.53329986333847;

    // Initial capacity of the nearby cars list
    private static final int MAX_CARS = 8;
    /**
     * The geocoder is asked for at most one address, and the first result becomes the pickup.
     */
    private static final int ADDRESS_INDEX = 0;
    /**
     * The car at index 0 supplies the minutes label in populateCarOverlay and the ETA source in
     * updateETA.
     */
    private static final int NEARBY_CAR_INDEX = 0;
    private static final String TAG = "New Ride Fragment";

    /**
     * Broadcast action sent by updateLabel and received by FilterReceiver, which is registered in
     * onCreateView and unregistered in onDestroyView.
     */
    public static final String CAR_FILTER_CHANGED = "NewRideFragment.CAR_FILTER_CHANGED";
    /**
     * 1000 * 60 * 2 = 120000 ms, two minutes. The refresh timer reads its period from a string
     * resource instead.
     */
    private static final long CARS_UPDATE_INTERVAL = 1000 * 60 * 2;
    /**
     * Request code for the address screen in the ride later flow. The ride later click and the
     * ride information result both use it, and onActivityResult handles its result.
     */
    public static final int REQUEST_PICKUP_ADDRESS_RIDE_LATER = 201;
    /**
     * Static because updatePickupMarker is static; it keeps the last pickup availability request
     * so its failure callback can interrupt it.
     */
    private static RequestAction mPickUpMarkerRequest;

    // the activity
    private HomeActivity mHomeActivity;

    // Animations
    private Animation animationSlideFilterIn;
    /**
     * Its end listener hides the filter, the vehicle list and the selected item and clears
     * globalType, so the next availability answer rebuilds the list.
     */
    private Animation animationSlideFilterOut;
    /**
     * Its start listener shows the vehicle list and hides the selected item, which is the change
     * used when going back from a chosen vehicle to the list.
     */
    private Animation slideInAnimation;
    /**
     * Its start listener shows the selected item and hides the list, the reverse of
     * slideInAnimation.
     */
    private Animation slideDownAnimation;
    /**
     * Its end listener hides the "tap to change" hint.
     */
    private Animation fadeOutAnimation;
    /**
     * The fade currently attached to the hint. It starts as fadeOutAnimation; each list pick
     * replaces it with a fresh fade that has a 5000 ms offset, and tapping the selected item sets
     * the offset back to 0.
     */
    Animation animation;

    /**
     * Set by onMapLoaded; until then camera changes do not fetch pickup points, and onMapLoaded
     * fetches them itself.
     */
    boolean isMapLoaded;

    // The actual android manager service
    private BetterLocationManager betterLocationManager;
    /**
     * Created in onStart and disconnected in onStop, so onStop relies on onStart having run first.
     */
    BetterLocationManager startedLocationManager;
    /**
     * Guards Otto registration, because addToEventBus runs from the constructor, onCreateView,
     * onStart and onResume, and removeFromEventBus from onPause, onStop and onDestroyView;
     * registering twice or unregistering while off would throw.
     */
    boolean isOnBus = false;
    /**
     * While false, each availability answer is passed to getAllListOfCars to refresh the vehicle
     * list; tapping the selected item clears it.
     */
    boolean isItemSelected = false;
    /**
     * True between onResume and onPause; the camera listener only reverse-geocodes while it is
     * true, so moves made while the screen is paused do not overwrite the pickup.
     */
    boolean fragmentRunning = false;
    /**
     * Updates the filter label and the nearby cars once the car filter changes.
     */
    private class FilterReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread after updateLabel's broadcast. The flag around updateFilterLabel
         * stops the wheels being refilled, and cars are then reloaded at the camera target for the
         * new filter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Console.wtf(TAG, "filter receive");
            mFilterBroadcast = true;
            updateFilterLabel(UpdateStatus.CHANGED);
            mFilterBroadcast = false;
            // Reads the instance map, so the broadcast must not arrive before the map's create
            // action has set mGoogleMap.
            LatLng target = mGoogleMap.getCameraPosition().target;
            getNearbyCars(context, target);
            Console.wtf(TAG, "2059 moving map to "+target.toString());
        }
    }

    RequestAction mAvailableCarRequest;
    /**
     * Interrupted before each new nearby car request and on every camera change, so an older
     * answer does not overwrite a newer one.
     */
    private RequestAction mNearbyCarsRequest;
    /**
     * Interrupted before a new ETA download and whenever the camera moves or availability fails.
     */
    private RequestAction mEtaRequest;

    /**
     * The last car list shown on the map. populateCarOverlay replaces it; a not-found result or an
     * availability failure clears it. Its emptiness decides whether ride now is offered in
     * updateETA and requestRideNow.
     */
    private ArrayList<JSONObject> mNearbyCars;

    private LinearLayout layoutFilter;
    private TextView textFilter;
    private FilterReceiver mFilterReceiver;
    /** True while FilterReceiver updates the label: the wheels are not refilled then, as refilling broadcasts again. */
    private boolean mFilterBroadcast;
    private ReservationControl mReservationControl;

    private RelativeLayout selectedParentItem;
    private ListView taxiDetailsList;
    private TextView taxiType;
    private TextView tapToChange;
    private ImageView markerCar;
    private RoundedImageView taxiLogo;
    private TextView mTextNearbyCars;
    private TextView timeForNearestCar;
    private View mainView;
    /**
     * Rebuilt by getAllListOfCars only when the service type changes, and used by the list click
     * handlers to mark the chosen row.
     */
    private CarListItemAdapter carListItemAdapter;
    Context constructorContext;

    /**
     * Location last animated to by moveCameraToPickupPoint.
     */
    private LatLng mLastPickupPointLatLng;

    private PickerUIListView mPickerUIListView;
    /**
     * The last accepted pickup point list. isChangedPickupPointList compares answers against it,
     * and the wheel index selects from it.
     */
    private List<PickUpPointModel> mPickUpPointList;
    /**
     * Wheel position last tapped. It is not reset when a new list arrives, so
     * moveCameraToCurrentPickupPoint checks it against the list size in case the newer list is
     * shorter.
     */
    private int mCurrentPickerUIIndex;
    private LinearLayout mContainPickupLinearLayout;

    /**
     * Interrupted by interruptPickupPointsRequest before each new pickup point request.
     */
    private RequestAction mPickupPointsRequest;

    /**
     * Set when the map loads with an invalid camera target. The first valid user fix then fetches
     * pickup points there and clears it.
     */
    private boolean isWaitingForPickUpPointsRequest;

    /**
     * Every fix from the location listener. runLocationTask's delayed camera move reads it, and it
     * is always set before the listener marks a current location.
     */
    private Location lastLocation;

    /**
     * Filled once, on the first getNearbyCars call, with the time of that call.
     */
    Time lastNearbyCarsRequest;
    /**
     * The HomeActivity set in onCreateView. Network callbacks use it to build dialogs and
     * requests.
     */
    private Context mContext;

    private AsyncTimer mTimer;

    /**
     * Nulling the field lets stopTimer be called repeatedly, from onStop and from resetTimer,
     * without stopping a timer twice.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.stop();
            mTimer = null;
        }
    }

    /**
     * Refresh nearby markers periodically
     */
    private void startNewTimer() {
        // The period is parsed as whole milliseconds from a string resource, so a non-numeric
        // value makes parseInt throw. Each tick reloads cars at the map's current target and does
        // nothing while the map is null.
        mTimer = new AsyncTimer();
        mTimer.startTask(new Runnable() {
            @Override
            public void run() {
                if(mGoogleMap != null) {
                    LatLng target = mGoogleMap.getCameraPosition().target;
                    getNearbyCars(mContext, target);
                    Console.wtf(TAG, "1325 moving map to "+target.toString());
                }
            }
        }, Integer.parseInt(getResources().getString(R.string.auto_refresh_nearby_cars_duration_milliseconds)));
    }

    /**
     * Called after every nearby car answer, so the next automatic refresh is timed from the latest
     * answer rather than from the previous tick. It returns early when the activity is gone,
     * because starting a timer reads a resource from the fragment.
     */
    private void resetTimer() {
        if (!ViewUtils.isActivityAlive(this)) {
            return;
        }
        stopTimer();
        startNewTimer();
    }

    /**
     * Stores an address for the next onResume, which applies it to the map and session and then
     * clears it.
     */
    public static void setPickupAddress(Address value) {
        mPickupAddress = value;
    }

    /** True once the cars near the map's pickup have been found (ride now needs them). */
    public boolean hasNearbyCars() {
        return !mNearbyCars.isEmpty();
    }

    /**
     * Converts the exact binary value of the double to BigDecimal and rounds half up. For example,
     * round(40.75974643306727, 4) gives 40.7597 and round(-73.97365, 4) gives -73.9737 or -73.9736
     * depending on the double's exact binary value. Negative places throw
     * IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0)
            throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
    /**
     * The positive button opens CreditCardActivity and the negative button only closes the dialog;
     * either way the ride request that led here has already stopped.
     */
    private static void creditCardAlert(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(true);
        alert.setTitle(R.string.no_credit_card);
        alert.setMessage(R.string.can_not_request_a_ride_without_a_credit_card);
        alert.setInverseBackgroundForced(true);

        alert.setPositiveButton(R.string.add_credit_card, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(context, CreditCardActivity.class);
                        context.startActivity(intent);
                    }
                });

        alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }
    /**
     * Lists the name of every payment type except CREDIT_CARD. A tap maps the name back with
     * fromName and stores it as the default type, so the next ride attempt passes
     * checkPaymentType.
     */
    private static void suggestPaymentType(final Context context, final PaymentType.PaymentTypeEntity[] entities) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(true);
        alert.setTitle(R.string.select_payment_type);
        ArrayList<String> entityStrings = new ArrayList<String>();
        for(PaymentType.PaymentTypeEntity entity : entities) {
            if(entity != PaymentType.PaymentTypeEntity.CREDIT_CARD)
                entityStrings.add(entity.getName());
        }

        final String[] items = entityStrings.toArray(new String[entityStrings.size()]);
        alert.setItems(items, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PaymentType.PaymentTypeEntity selection = PaymentType.PaymentTypeEntity.fromName(items[which]);
                        PaymentType.setDefaultPaymentType(selection, "NRF1");
                        dialog.dismiss();
                    }
                });

        alert.create().show();
    }

    /**
     * Returns true at once when a default card exists or the default type is not CREDIT_CARD.
     * Otherwise it returns false and, depending on how many types exist, either offers other types
     * or refetches cards. Trace with no card, default CREDIT_CARD and one type: the first call
     * fetches cards, sets the flag and returns false. An empty answer re-runs the check, which,
     * with the flag set, shows the credit card alert and resets the flag.
     */
    private static boolean checkPaymentType(final Context context) {
        Console.wtf(TAG, "zero");
        if(ConsumerSession.getDefaultCreditCardModel() == null && PaymentType.getDefaultPaymentType() == PaymentType.PaymentTypeEntity.CREDIT_CARD) {
            Console.wtf(TAG, "one");

                // With more than one type the user can switch away from credit card in the
                // suggestion dialog; with one or none, the only way forward is a card.
                PaymentType.PaymentTypeEntity[] entities = PaymentType.getPaymentTypes();
                if(entities.length > 1) {
                    Console.wtf(TAG, "two");
                    suggestPaymentType(context, entities);
                }
                else {
                    if(!couldntFindPaymentTypesFlag) {
                        couldntFindPaymentTypesFlag = true;

                        Console.wtf(TAG, "looking up payment types again");
                        TransportationJsonClientUsage.getCreditCards(context, new TransportationJsonResponseHandler.TransportationCallback() {

                            // The first card in the fetched array becomes the session's default
                            // card.
                            private static final int DEFAULT_CREDIT_CARD_INDEX = 0;

                            @Override
                            public void onSuccess(JSONObject response) {
                                // An object answer just repeats the check; the flag is still set,
                                // so it ends in the alert unless a card or another payment type
                                // has appeared meanwhile.
                                checkPaymentType(context);
                            }

                            @Override
                            public void onSuccess(JSONArray response) {
                                // A non-empty array sets its first card as the default before the
                                // repeat check, so that check returns true. If parsing fails, no
                                // card is set and the repeat check falls into the alert branch.
                                if (response.length() > 0) {
                                    try {
                                        CreditCardModel card = CreditCardModel.fromJSON(response.getJSONObject(DEFAULT_CREDIT_CARD_INDEX));
                                        ConsumerSession.setDefaultCreditCard(card);
                                    } catch (Exception e) {
                                        // handled by null check
                                    }

                                }
                                // try again
                                checkPaymentType(context);
                            }

                            @Override
                            public void onFailure(String content) {
                                // Shows the alert and clears the flag, so the next ride attempt
                                // fetches cards again.
                                creditCardAlert(context);
                                couldntFindPaymentTypesFlag = false;
                            }
                        });
                    }
                    else {
                        creditCardAlert(context);
                        couldntFindPaymentTypesFlag = false;
                    }
                    Console.wtf(TAG, "three");

                }

            // False means the caller must stop now, even when a later callback fixes the card; the
            // repeat check's result is discarded, so the user has to tap again.
            return false;
        }
        return true;
    }


    /**
     * Static, so it can be used without a fragment instance. It asks for availability at the
     * address and posts the answer as UpdatePickupFromAddress on a main thread wrapper of the
     * global bus. A registered fragment then handles it in updatePickupCheckAvail. A null address
     * does nothing.
     */
    public static void updatePickupMarker(final Context context, final Address pickupAddress) {
        if(pickupAddress != null) {
            Console.wtf(TAG, "updatePickupMarker to " + pickupAddress.toString());

            final LatLng latLng = new LatLng(pickupAddress.getLatitude(), pickupAddress.getLongitude());
            mPickUpMarkerRequest = TransportationJsonClientUsage.checkAvailability(context, "NRF upm1", latLng, new TransportationJsonResponseHandler.TransportationCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    MainThreadEventBus bus = new MainThreadEventBus(GlobalEventBus.getInstance());
                    bus.post(new UpdatePickupFromAddress(response, latLng));

                }

                @Override
                public void onFailure(String content) {
                    // Dismisses the progress dialog under its tag and interrupts the stored
                    // request, so no later answer from it is posted.
                    ProgressService.dismissProgress("NewRideUpdatePickupMarker1");
                    if (mPickUpMarkerRequest != null) {
                        mPickUpMarkerRequest.interruptRequest();
                    }
                }
            });
        }
    }

    /**
     * Runs only while this fragment is on the bus. It stores the answer as the latest filter data,
     * recomputes filters and label, enables the reservation control and reloads cars at the
     * event's coordinates.
     */
    @Subscribe
    public void updatePickupCheckAvail(UpdatePickupFromAddress event) {
        Global.lastFilterJSONData = event.getJsonObject();
        updateFilterLabel(VehicleFilter.updateFilters(event.getJsonObject(), "NRF535"));
        mReservationControl.enabledControl(true);
        Console.wtf(TAG, "433 moving map to "+event.getLatLng().toString());
        getNearbyCars(mContext, event.getLatLng());
    }

    /**
     * Converts meters to miles by dividing by 1000 and multiplying by 0.621371192237334. For
     * example, 1609.344 m gives 1.0 mile, and 8.05 m gives about 0.005 mile, the threshold the
     * camera listener uses.
     */
    public double distanceBetweenCoords(LatLng home, LatLng target) {

        double meters = SphericalUtil.computeDistanceBetween(home, target);
        double miles = meters / 1000.0 * 0.621371192237334;
        return miles;
    }


    /**
     * Allocates the car list and registers on the bus before any view exists, so bus events can
     * reach a fragment whose view fields are still null.
     */
    public NewRideFragment()
    {
        Console.wtf(TAG, "NewRideFragment() constructor");
        mNearbyCars = new ArrayList<JSONObject>(MAX_CARS);
        constructorContext = getSherlockActivity();

        addToEventBus();
    }

    /**
     * Set when runLocationTask finds only a last known fix. The next current-location result then
     * animates to lastLocation once and clears it.
     */
    private boolean lastWasUnknown = false;
    /**
     * The service Type string the vehicle list was last built for. It is cleared when the filter
     * hides, which forces the next availability answer to rebuild the list.
     */
    private String globalType = "";

    /**
     * Dispatches by request code. After the switch, a second block runs for any RESULT_OK except
     * 123 and the pickup address code. For example, an OK from the comments screen (94) first
     * clears rideNowFlag in its case, then reaches that block's else branch, which starts
     * DestinationActivity with the current time and the returned comments.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch(requestCode) {
            // Ride now comments
            case 94: {
                if (resultCode == Activity.RESULT_OK) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(System.currentTimeMillis()));
                    String comments = intent.getStringExtra(AppResources.EXTRA_COMMENTS);
                    Console.wtf("NewRideFragment", "onActivityResult comments: "+comments);

                    Intent finalDestinationIntent = new Intent(mContext, DestinationActivity.class);
                    finalDestinationIntent.putExtra(AppResources.EXTRA_CALENDAR, cal);
                    finalDestinationIntent.putExtra(AppResources.EXTRA_COMMENTS, comments);
                    finalDestinationIntent.putExtra("timeInMarker", getmNearByCarMinutes());
                    finalDestinationIntent.putExtra("selectedCar", getmSelectedCar());

                    Global.rideNowFlag = false;
                }
                break;
            }
            // Account UDFs
            case AccountUDFActivity.REQUEST_CHANGE_ACCOUNT_UDF: {
                if (resultCode == AccountUDFActivity.RESULT_RIDE_NOW) {
                    requestRideNow();
                } else if (resultCode == AccountUDFActivity.RESULT_RIDE_LATER) {
                    requestRideLater();
                }
                break;
            }
            // Ride information
            case 123:
                if (resultCode == Activity.RESULT_OK) {
                    Calendar cal = (Calendar) intent.getSerializableExtra(AppResources.EXTRA_CALENDAR);
                    String comments = intent.getStringExtra(AppResources.EXTRA_COMMENTS);
                    // Go to Destination Page
                    Intent finalDestinationIntent = new Intent(mContext, DestinationActivity.class);
                    finalDestinationIntent.putExtra(AppResources.EXTRA_CALENDAR, cal);
                    finalDestinationIntent.putExtra(AppResources.EXTRA_COMMENTS, comments);
                    finalDestinationIntent.putExtra("timeInMarker", getmNearByCarMinutes());
                    finalDestinationIntent.putExtra("selectedCar", getmSelectedCar());

                    startActivityForResult(finalDestinationIntent, 150);

                }
                // RIDE LATER
                else {

                    CreateReservationType.setIntention(CreateReservationType.ResIntention.RIDE_LATER);

                    // Start AddressActivity
                    Intent addressIntent = new Intent(mContext, AddressActivity.class);
                    if (mGoogleMap != null) {
                        // My location is turned on so getMyLocation can return a fix; without a
                        // fix the camera target is sent. When the map is null the intent carries
                        // no coordinates at all.
                        mGoogleMap.setMyLocationEnabled(true);
                        Location myLocation = mGoogleMap.getMyLocation();
                        if (myLocation != null) {
                            addressIntent.putExtra("latitude", myLocation.getLatitude());
                            addressIntent.putExtra("longitude", myLocation.getLongitude());
                            addressIntent.putExtra("isRideLater", true);
                        } else {
                            LatLng target = mGoogleMap.getCameraPosition().target;
                            addressIntent.putExtra("latitude", target.latitude);
                            addressIntent.putExtra("longitude", target.longitude);
                            addressIntent.putExtra("isRideLater", true);
                        }
                    }
                    startActivityForResult(addressIntent, NewRideFragment.REQUEST_PICKUP_ADDRESS_RIDE_LATER);
                }
                break;
            // Destination
            case 150: {
                if (resultCode == DestinationActivity.RESULT_RIDE_NOW) {
                    UIThread.postActionDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CurrentRideStatusFragment frag = new CurrentRideStatusFragment();
                            Global.getInstance().setLastSeenCurrentRideStatusFragment(frag);
                            mHomeActivity.switchMapContent(frag);
                            ProgressService.dismissProgress("OnActResult1");
                        }
                    }, 0);
                } else if (resultCode == DestinationActivity.RESULT_RIDE_LATER) {
                    UIThread.postActionDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HistoryFragment.UpcomingRidesFragment frag = new HistoryFragment.UpcomingRidesFragment();
                            mHomeActivity.switchContent(frag);
                        }
                    }, 0);
                }
                break;
            }

            // A pickup was chosen for ride later. The UDF count is 0 when storage has no array.
            // The flow then needs a session pickup and a passing payment check, and goes either to
            // the UDF screen or straight to ride information. Each exit makes the reservation
            // control clickable again.
            case REQUEST_PICKUP_ADDRESS_RIDE_LATER:
                if (resultCode == Activity.RESULT_OK) {
                    int udfCount;

                    if(UDFStorage.getUdfModels() != null) {
                        udfCount = UDFStorage.getUdfModels().length;
                        if (udfCount > 0) {
                            UDFv2Model[] udfModels = UDFStorage.getUdfModels();
                            for(UDFv2Model m : udfModels) {
                                Console.wtf(TAG, "RL udf: "+m.toString());
                            }

                        }
                    }
                    else {
                        udfCount = 0;
                    }
                    if(ConsumerSession.getmPickupLocation() != null) {
                        if (checkPaymentType(mContext)) {

                            if (udfCount > 0) {
                                Console.wtf(TAG, "requesting udf page");
                                requestChangeAccountUDFs(AccountUDFActivity.RESULT_RIDE_LATER);
                                mReservationControl.setClickable(true);
                            } else {
                                Console.wtf(TAG, "requesting ride later");

                                // If this throws, for example because there is no current service
                                // type, a fresh availability check at the pickup refills the
                                // filters. Ride later is requested right after without waiting for
                                // that answer.
                                try {
                                    Integer.valueOf(VehicleFilter.getCurrentServiceType().getID());

                                } catch (Exception e) {
                                    TransportationJsonClientUsage.checkAvailability(mContext, "NRF ocv2", new LatLng(ConsumerSession.getmPickupLocation().getLatitude(), ConsumerSession.getmPickupLocation().getLongitude()), new TransportationJsonResponseHandler.TransportationCallback() {
                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            ProgressService.dismissProgress("NewRideOCV4");
                                            Global.lastFilterJSONData = response;
                                            UpdateStatus status = VehicleFilter.updateFilters(Global.lastFilterJSONData, "NRF1214 2 ");
                                            updateFilterLabel(status);

                                        }

                                        @Override
                                        public void onFailure(String content) {

                                        }
                                    });
                                }


                                requestRideLater();
                                mReservationControl.setClickable(true);
                            }
                        } else {
                            mReservationControl.setClickable(true);
                        }
                    } else
                    {
                        FormHelper.alert(mContext, R.string.unknown_location, R.string.please_choose_another_location);
                        mReservationControl.setClickable(true);
                    }
                }
                break;

            // Repeat ride now
            case RideActivity.RIDE_NOW_AGAIN:
                // The result code is ignored: the stored ride's pickup becomes the session pickup
                // and the ride now checks run again.
                ConsumerSession.setmPickupLocation(Global.rideToRerequest.getPickupLocation(), "nrf5");
                requestRideNow();
                break;
            // Repeat ride later
            case RideActivity.RIDE_LATER_AGAIN:
                ConsumerSession.setmPickupLocation(Global.rideToRerequest.getPickupLocation(), "nrf4");
                requestRideLater();
                break;
            default:
                break;
        }

        // Code 123 and the pickup address code are excluded because their cases already started
        // the next screen.
        if(resultCode == Activity.RESULT_OK && requestCode != 123 && requestCode != REQUEST_PICKUP_ADDRESS_RIDE_LATER) {
            // 160 is the airline information request
            if(Global.rideNowFlag && requestCode == AirlineInformationActivity.REQUEST_SET_AIRPORT_INFORMATION) {
                Intent commentsIntent = new Intent(mContext, RideNowCommentsActivity.class);
                commentsIntent.putExtra("skipToComments", true);
                startActivityForResult(commentsIntent, 94);
            } else
            {
                Calendar finalDate = Calendar.getInstance();
                String finalComments = "";
                // Comments are copied only when the extra is non-empty; otherwise Destination gets
                // an empty string.
                if (Utils.notNullNotEmpty(intent.getStringExtra(AppResources.EXTRA_COMMENTS))) {
                    finalComments = intent.getStringExtra(AppResources.EXTRA_COMMENTS);
                }

                Intent finalDestinationIntent = new Intent(mContext, DestinationActivity.class);
                finalDestinationIntent.putExtra(AppResources.EXTRA_CALENDAR, finalDate);
                finalDestinationIntent.putExtra(AppResources.EXTRA_COMMENTS, finalComments);

                finalDestinationIntent.putExtra("timeInMarker", getmNearByCarMinutes());
                finalDestinationIntent.putExtra("selectedCar", getmSelectedCar());

                startActivityForResult(finalDestinationIntent, 150);
            }
        }
    }

    /**
     * sendBroadcast returns before receivers run, so FilterReceiver, running later on the main
     * thread, sees the service and vehicle types set on the next two lines.
     */
    public void updateLabel(ServiceType serviceType, VehicleType vehicleType)
    {
        Intent filtered = new Intent(CAR_FILTER_CHANGED);
        getActivity().sendBroadcast(filtered);
        VehicleFilter.setCurrentServiceType(serviceType);
        VehicleFilter.setCurrentVehicleType(vehicleType);
    }

    /**
     * Check if driver is supporting ride later
     */
    private void checkRideLater()
    {
        UIThread.postActionDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AssemblyConfig.isCarSupportsRideLater()) {
                    if (mainView != null) {
                        ReservationControl control = (ReservationControl) mainView.findViewById(R.id.reservation_control);
                        control.disableRideLater();
                    }
                }
            }
        }, 5000);
    }

    /**
     * Same meters-to-miles conversion as distanceBetweenCoords, usable from static code.
     */
    public static double distanceBetweenCoordsStatic(LatLng home, LatLng target) {

        double meters = SphericalUtil.computeDistanceBetween(home, target);
        double miles = meters / 1000.0 * 0.621371192237334;
        return miles;
    }

    /**
     * A static, unsubscribed variant that only moves the static map. Like userLocationUpdate, it
     * jumps to the fix at zoom 15 when the camera is unplaced, but it loads no cars and does not
     * test the second default pair. Otherwise it only logs whether the fix is within 0.1 mile.
     */
    public static void userLocationUpdate2(UserLocationInfoReturned event) {
        Console.wtf(TAG, "userLocationUpdate2");

        if(event.getLocationLatLng() != null) {
            Console.d(TAG, "userLocationUpdate2 loc = "+event.getLocationLatLng().toString());

            if (msGoogleMap != null) {
                LatLng c = msGoogleMap.getCameraPosition().target;

                // Unplaced means within 0.1 degree of 0,0 on both axes, as on a freshly created
                // map, or exactly on one of the default pairs.
                if((c.latitude < .1 && c.latitude > -.1 && c.longitude < .1 && c.longitude > -.1)
                        || (c.longitude == DEFAULT_LONGITUDE && c.latitude == DEFAULT_LATITUDE)
                        || (c.longitude == GENY_DEFAULT_LONGITUDE && c.latitude == GENY_DEFAULT_LATITUDE)
                        ) {
                    Console.wtf(TAG, "userLocationUpdate2 0 0 default " + msGoogleMap.getCameraPosition().target.toString());
                    msGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(event.getLocationLatLng(), 15));
                } else {
                    if (distanceBetweenCoordsStatic(c, event.getLocationLatLng()) < .1) {
                        Console.wtf(TAG, "userLocationUpdate2 move slightly " + msGoogleMap.getCameraPosition().target.toString());
                    } else {
                        Console.wtf(TAG, "userLocationUpdate2 dont move " + msGoogleMap.getCameraPosition().target.toString());
                    }
                }

            }
        }
    }

    /**
     * Acts only when the handler has a location manager. An unknown source sends the map to the
     * default location. A last known source starts a BetterLocationManager and marks
     * lastWasUnknown. A current source sets the GPS lock and, after a last-known start, recenters
     * once.
     */
    private void runLocationTask() {
        if (mLocationHandler.isLocationEnabled()) {
            switch (mLocationHandler.getLocationSource(mContext)) {
                case LocationHandler.SOURCE_UNKNOWN_LOCATION:
                    Console.wtf(TAG, "source = unknown");
                    toDefaultLocation("698");
                    break;
                case LocationHandler.SOURCE_LAST_KNOWN_LOCATION:
                    lastWasUnknown = true;
                    Console.wtf(TAG, "source = last known 0");
                    betterLocationManager = new BetterLocationManager(getActivity(), true);
                    break;
                case LocationHandler.SOURCE_CURRENT_LOCATION:
                    if (!Global.hasGPSLock) {
                        Global.hasGPSLock = true;
                    }
                    if (lastWasUnknown) {
                        // After 1000 ms it animates to lastLocation at zoom 15 and feeds the
                        // camera position to the change listener directly, so availability and
                        // cars reload at once. lastLocation is always set here, because the
                        // listener writes it before it stores the best fix that makes the source
                        // current.
                        UIThread.postActionDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 15));
                                CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
                                mCameraChangeListener.onCameraChange(cameraPosition);
                            }
                        }, 1000);
                        lastWasUnknown = false;
                    }
                    break;
                default:
                    break;
            }
        } else {
            FormHelper.showShortToast(mContext, R.string.can_not_obtain_location);
            toDefaultLocation("696");
        }
    }

    /**
     * Drops the GPS lock and compares the camera target with the last known fix at 4 decimals; for
     * example, 40.75974 and 40.75971 both round to 40.7597. When they match, only the camera
     * handling reruns. Otherwise the map navigates to the user and the handling reruns after 1000
     * ms. The internal manager is disconnected at the end, and betterLocationManager must have
     * been created by runLocationTask's last known branch.
     */
    private void lastLocationIsMessedUp() {
        Console.wtf(TAG, "last location is messed up");
        Global.hasGPSLock = false;
        CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
        LatLng target = cameraPosition.target;
        LatLng lastKnownLatLng = betterLocationManager.getLastKnownLatLngFromInternalManager();
        double targetLatitude = round(target.latitude, SCALE);
        double targetLongitude = round(target.longitude, SCALE);
        double lastKnownLatitude = round(lastKnownLatLng.latitude, SCALE);
        double lastKnownLongitude = round(lastKnownLatLng.longitude, SCALE);
        if (targetLatitude == lastKnownLatitude && targetLongitude == lastKnownLongitude) {
            mCameraChangeListener.onCameraChange(cameraPosition);
        } else {
            Console.wtf(TAG, "else navigate to " + mGoogleMap.getCameraPosition().toString());
            Global.zoomFlag = false;
            mLocationHandler.navigateToUserLocation(mContext, new GoogleMap.CancelableCallback() {
                private static final long WAIT_TIME = 1000L;

                @Override
                public void onFinish() {
                    UIThread.postActionDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CameraPosition currentPosition = mGoogleMap.getCameraPosition();
                            mCameraChangeListener.onCameraChange(currentPosition);
                            Console.wtf(TAG, "cam pos = " + currentPosition.target.toString());
                            Global.zoomFlag = true;
                            // Re-animates only when latitude and longitude are both more than 0.1
                            // from zero; a target such as (0.05, 10) is left as it is.
                            if ((currentPosition.target.latitude > .1 || currentPosition.target.latitude < -.1)
                                    && (currentPosition.target.longitude > .1 || currentPosition.target.longitude < -.1)) {
                                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPosition));
                            }
                        }
                    }, WAIT_TIME);
                }

                @Override
                public void onCancel() {
                    onFinish();
                }
            });
        }
        // Disconnects right after the check; the navigation callback does not need the manager.
        betterLocationManager.disconnectMyClient();
    }

    /**
     * The from string only tags the log. MapHelper moves the map to its default with the given
     * duration and zoom 15, and both finish and cancel rerun the camera handling at the new
     * position.
     */
    private void toDefaultLocation(String from) {
        Console.wtf(TAG, "todefaultLocation from " + from);
        if (mGoogleMap != null) {
            CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
            LatLng target = cameraPosition.target;
            MapHelper.toDefaultLocation(mGoogleMap, 0, 15, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    CameraPosition currentPosition = mGoogleMap.getCameraPosition();
                    mCameraChangeListener.onCameraChange(currentPosition);
                }

                @Override
                public void onCancel() {
                    onFinish();
                }
            });
            if (target.equals(cameraPosition.target)) {
                mCameraChangeListener.onCameraChange(cameraPosition);
            }
        }
    }

    /**
     * With exactly one service holding one vehicle type, the vehicle list is hidden because there
     * is nothing to choose. CHANGED and NOTHING_CHANGED show the filter label with the current
     * types; NOT_FOUND slides the filter out, hides the car details and clears globalType.
     */
    private void updateFilterLabel(UpdateStatus status) {
        int serviceCount = VehicleFilter.getServiceTypes() != null ? VehicleFilter.getServiceTypes().length : 0;
        int vehicleCount = VehicleFilter.getServiceTypes() != null ? VehicleFilter.getServiceTypes()[0].mVehicleTypes.length : 0;
        if (serviceCount == 1 && vehicleCount == 1) {
            taxiDetailsList.setVisibility(View.GONE);
        }
        switch (status) {
            case NOTHING_CHANGED:
            case CHANGED: {
                if (layoutFilter.getVisibility() != View.VISIBLE) {
                    layoutFilter.setVisibility(View.VISIBLE);
                    layoutFilter.startAnimation(animationSlideFilterIn);
                }
                ServiceType serviceType = VehicleFilter.getCurrentServiceType();
                VehicleType vehicleType = VehicleFilter.getCurrentVehicleType();
                String filterText = ResourcesStorage.getString(mContext, R.string.filter_template, vehicleType, serviceType);
                textFilter.setText(filterText);
                // The fragment manager is only asked while the fragment is added. The wheels are
                // refilled only outside a FilterReceiver call, with a filter view and both types
                // present.
                CarFilterFragment carFilter = isAdded() ? (CarFilterFragment) getFragmentManager().findFragmentById(R.id.car_filter_frame) : null;
                if (!mFilterBroadcast && carFilter != null && carFilter.getView() != null && serviceType != null && vehicleType != null) carFilter.updateWheels();
                break;
            }
            case NOT_FOUND:
                if (layoutFilter.getVisibility() == View.VISIBLE) {
                    layoutFilter.startAnimation(animationSlideFilterOut);
                    taxiDetailsList.startAnimation(animationSlideFilterOut);
                    taxiDetailsList.setVisibility(View.GONE);
                    mTextNearbyCars.setVisibility(View.GONE);
                    globalType = "";
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every map created through the returned fragment gets this action. It turns on the camera
     * listener and load callback, sets the UI settings, and creates the location handler. It then
     * stores the map in both the instance and static fields that the rest of the class reads.
     */
    private SherlockMapFragment getMapFragment() {
        return GoogleMapFragment.getInstance(new GoogleMapFragment.CreateAction() {
            @Override
            public void onCreate(GoogleMap googleMap) {
                // The my-location layer starts off; setupLocationListener turns it on only when a
                // location provider exists.
                googleMap.setMyLocationEnabled(false);
                googleMap.setOnCameraChangeListener(mCameraChangeListener);
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        isMapLoaded = true;
                        Console.wtf("NewRideFragment", "onMapLoaded triggered");
                        // A valid target lets pickup points load right away. Otherwise the wait
                        // flag hands the job to the first valid user fix in userLocationUpdate.
                        LatLng target = msGoogleMap.getCameraPosition().target;
                        if (LocationHelper.isLocationValid(target)) {
                            getPickUpPointsFromApi(target);
                        } else {
                            isWaitingForPickUpPointsRequest = true;
                        }
                    }
                });
                UiSettings uiSettings = googleMap.getUiSettings();
                uiSettings.setMyLocationButtonEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                // With scrolling off, the camera listener handles only the first change after app
                // start, because it acts only when the map may move or Global.appJustStarted is
                // set.
                if (!AssemblyConfig.canMoveMap(mContext)) {
                    uiSettings.setScrollGesturesEnabled(false);
                }
                LocationHandler locationHandler = new LocationHandler(googleMap);
                locationHandler.setupLocationListener(mContext);
                locationHandler.startLocationUpdates();
                mLocationHandler = locationHandler;
                mGoogleMap = googleMap;
                msGoogleMap = googleMap;
            }
        });
    }

    /**
     * Reached both from the bus and directly from LocationUpdateListener for better fixes. It
     * records the newest location globally, and when the camera is still unplaced it jumps there
     * at zoom 15 and loads cars. A placed camera is not moved.
     */
    @Subscribe
    public void userLocationUpdate(UserLocationInfoReturned event) {
        if(event.getLocationLatLng() != null) {
            // Serves the pickup point fetch that onMapLoaded had to defer.
            if(isWaitingForPickUpPointsRequest && LocationHelper.isLocationValid(event.getLocationLatLng())) {
                getPickUpPointsFromApi(event.getLocationLatLng());
                isWaitingForPickUpPointsRequest = false;
            }

            Console.v(TAG, "userLocationUpdate loc = "+event.getLocationLatLng().toString());
            Global.mostRecentLocation = event.getLocation();

            if (msGoogleMap != null) {
                LatLng c = msGoogleMap.getCameraPosition().target;

                // For example, a camera exactly on DEFAULT_LATITUDE and DEFAULT_LONGITUDE counts
                // as unplaced, while one moved by the user to any other spot away from 0,0 does
                // not.
                if((c.latitude < .1 && c.latitude > -.1 && c.longitude < .1 && c.longitude > -.1)
                 || (c.longitude == DEFAULT_LONGITUDE && c.latitude == DEFAULT_LATITUDE)
                 || (c.longitude == DEFAULT_LONGITUDE_LG && c.latitude == DEFAULT_LATITUDE_LG)
                 || (c.longitude == GENY_DEFAULT_LONGITUDE && c.latitude == GENY_DEFAULT_LATITUDE)
                        ) {
                    msGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(event.getLocationLatLng(), 15));

                    getNearbyCars(getActivity(), event.getLocationLatLng());
                } else {
                    distanceBetweenCoords(c, event.getLocationLatLng());
                }

            } else {
                // With no map yet, the map fragment is created and the same event is handled
                // again once the map is there; an unattached fragment sets none, so the event waits
                // for the next fix.
                getMapFragment();
                Console.wtf(TAG, "recursing location update to try to fix map");
                if (msGoogleMap != null) userLocationUpdate(event);
            }
        }
    }

    private void interruptPickupPointsRequest() {
        Console.wtf(TAG, "get pickup points request is interrupted");
        if (mPickupPointsRequest != null) {
            mPickupPointsRequest.interruptRequest();
        }
    }
    /**
     * Only the newest request may answer, so the previous one is interrupted first. Items that
     * fail to parse are skipped, and a failed request binds an empty list. That hides the wheel
     * and clears the selected pickup point, so the geocoded address shows again.
     */
    private void getPickUpPointsFromApi(LatLng latLng) {
        Console.wtf(TAG, "get pickup points "+latLng.toString());

        interruptPickupPointsRequest();

        double latitude = latLng.latitude;
        double longitude = latLng.longitude;
        mPickupPointsRequest = TransportationJsonClientUsage.getPickUpPoints(
                mContext, latitude, longitude,  new TransportationJsonResponseHandler.TransportationCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                // A null answer leaves the wheel and the selected point as they were.
                if(response == null) return;

                Console.wtf(TAG, "FUTUREdata=" + response.toString());

                List<PickUpPointModel> models = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        PickUpPointModel model = new PickUpPointModel(jsonObject);
                        models.add(model);
                    } catch (Exception e) {
                        //do nothing
                    }
                }

                bindWheelAdapter(models);
            }

            @Override
            public void onFailure(String content) {
                bindWheelAdapter(new ArrayList<PickUpPointModel>());
            }

            // Quits when the picker is gone or the activity is dead. An unchanged list just
            // recenters on the current point. A new list is stored and shown in the wheel, and its
            // first point is selected, animated to and stored in the session.
            private void bindWheelAdapter(List<PickUpPointModel> models) {
                if (mPickerUIListView == null || !ViewUtils.isActivityAlive(NewRideFragment.this)) {
                    return;
                }
                if (!isChangedPickupPointList(models)) {
                    Console.wtf(TAG, "pickup point list is not changed");
                    moveCameraToCurrentPickupPoint();
                    return;
                } else {
                    mPickUpPointList = models;
                }

                boolean hasPickupPoints = models.size() > 0;
                mContainPickupLinearLayout.setVisibility(hasPickupPoints ? View.VISIBLE : View.GONE);
                mPickerUIListView.setItems(getActivity(), getPickUpPointStringList(models));
                if (hasPickupPoints) {
                    mPickerUIListView.setSelection(0);
                    PickUpPointModel pickUpPointModel = models.get(0);
                    moveCameraToPickupPoint(pickUpPointModel);
                    ConsumerSession.setSelectedPickUpPointModel(pickUpPointModel);
                } else {
                    ConsumerSession.setSelectedPickUpPointModel(null);
                }
            }
        });
    }

    /**
     * Wheel labels are the point names, in list order, so a wheel position indexes the model list
     * directly.
     */
    private List<String> getPickUpPointStringList(List<PickUpPointModel> models) {
        List<String> pickUpList = new ArrayList<>();
        for (PickUpPointModel model : models) {
            pickUpList.add(model.getName());
        }
        return pickUpList;
    }

    /**
     * An empty answer always counts as changed. Otherwise the list is unchanged only when every
     * new model is in the stored list by equals. For example, stored [A, B, C] and new [A, B]
     * gives 2 matches of 2, so unchanged; new [A, D] gives 1 of 2, so changed. With no stored
     * list, any non-empty answer is changed.
     */
    private boolean isChangedPickupPointList(List<PickUpPointModel> models) {
        int modelSize = models.size();
        if (modelSize == 0) {
            return true;
        }
        List<PickUpPointModel> copyPickUpPoints = mPickUpPointList;

        if (copyPickUpPoints != null) {
            int countSamePickupPoits = 0;
            for (PickUpPointModel model : models) {
                if (copyPickUpPoints.contains(model)) {
                    countSamePickupPoits++;
                }
            }
            if (countSamePickupPoits == models.size()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the screen in order: views and picker, activity and menu, location manager,
     * animations, header, the map and filter fragments, then click handlers and the filter
     * receiver. Many later callbacks read the fields assigned here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent, so the root's layout parameters come from the container that
        // adds it.
        View mainView = inflater.inflate(R.layout.fragment_home, null);


        // Hides personImage when the configuration does not let the map move.
        if(!AssemblyConfig.canMoveMap(getActivity()))

            mainView.findViewById(R.id.personImage).setVisibility(View.GONE);

        this.mainView = mainView;
        mContainPickupLinearLayout = (LinearLayout) mainView.findViewById(R.id.containPickupLinearLayout);
        mPickerUIListView = (PickerUIListView) mainView.findViewById(R.id.pickerUIListView);
        // The picker's tap listener is set before any pickup points arrive, so the first list is
        // tappable at once.
        setupPickerUIListView();

        mHomeActivity  = (HomeActivity) getActivity();
        mMenu = mHomeActivity.getSlidingMenu();
        mContext = mHomeActivity;
        // Registration is repeated here, and isOnBus keeps it from happening twice.
        addToEventBus();


        // Disconnects any shared client and starts a new BetterLocationManager; the new instance
        // is not kept in a field.
        BetterLocationManager.disconnectClient();
        new BetterLocationManager(mContext, true);

        layoutFilter  = (LinearLayout) mainView.findViewById(R.id.layout_filter);
        textFilter = (TextView) mainView.findViewById(R.id.text_filter);

        this.animationSlideFilterIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left);
        this.animationSlideFilterIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                layoutFilter.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        this.animationSlideFilterOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_right);
        this.animationSlideFilterOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutFilter.setVisibility(View.GONE);
                taxiDetailsList.setVisibility(View.GONE);
                selectedParentItem.setVisibility(View.GONE);
                globalType ="";
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if(mContext == null) {
            mContext = getActivity();
        }

        taxiDetailsList = (ListView)mainView.findViewById(R.id.taxiDetailsList);

        selectedParentItem = (RelativeLayout)mainView.findViewById(R.id.selectedParentItem);
        taxiType = (TextView) mainView.findViewById(R.id.taxiType);
        tapToChange = (TextView) mainView.findViewById(R.id.tapToChange);
        taxiLogo = (RoundedImageView) mainView.findViewById(R.id.taxiLogo);
        markerCar = (ImageView)mainView.findViewById(R.id.markerCar);

        View actionBarView = inflater.inflate(R.layout.main_header, null);
        ImageButton imgButtonExtra = (ImageButton) actionBarView.findViewById(R.id.buttonExtra);
        LinearLayout layoutButton = (LinearLayout) actionBarView.findViewById(R.id.layoutButton);


        ImageButton imgButtonList = (ImageButton) actionBarView.findViewById(R.id.btn_list);

        imgButtonList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens or closes the sliding menu and hides the keyboard, so the menu is not
                // covered.
                mMenu.toggle(true);
                FormHelper.hideKeyboard(mHomeActivity);
            }
        });

        slideInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                taxiDetailsList.setVisibility(View.VISIBLE);
                selectedParentItem.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        slideDownAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_bottom);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                selectedParentItem.setVisibility(View.VISIBLE);
                taxiDetailsList.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeOutAnimation = AnimationUtils.loadAnimation(mContext,R.anim.fade_out_slow);
        animation = fadeOutAnimation;
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tapToChange.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        // Touch above the content is turned off so map gestures are not taken by the menu. The
        // right menu hosts the car filter frame. onDestroyView puts back the settings the rest of
        // the app expects.
        mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        mMenu.setMode(SlidingMenu.LEFT_RIGHT);
        mMenu.setSecondaryMenu(R.layout.car_filter_frame);
        mMenu.setSecondaryShadowDrawable(R.drawable.shadowright);


        // MAP Stuff
        SherlockMapFragment fragmentMap  =  getMapFragment();
        // Car Filter menu
        CarFilterFragment fragmentCarFilter  = new CarFilterFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        // Adds when the slot is empty and replaces otherwise, so recreating the view does not
        // stack a second map or filter fragment.
        if (fragmentManager.findFragmentById(R.id.map_placeholder) == null)
            fragmentTransaction.add(R.id.map_placeholder, fragmentMap);
        else
            fragmentTransaction.replace(R.id.map_placeholder, fragmentMap);

        if (fragmentManager.findFragmentById(R.id.car_filter_frame) == null)
            fragmentTransaction.add(R.id.car_filter_frame, fragmentCarFilter);
        else
            fragmentTransaction.replace(R.id.car_filter_frame, fragmentCarFilter);

        // Commits even after the activity's state was saved, at the cost of the change not being
        // restored with that state.
        fragmentTransaction.commitAllowingStateLoss();
        imgButtonExtra.setImageResource(R.drawable.navigation_icon);
        imgButtonExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the map and the handler come from the map's create action, so taps before
                // the map exists do nothing.
                if(mGoogleMap != null && mLocationHandler != null) {
                    mLocationHandler.navigateToUserLocation(mContext);
                }
            }
        });


        try {
            SessionManager mSession = new SessionManager(mContext);
            String accountEmail = mSession.getEmail();
            if(accountEmail == null) {
                accountEmail = "";
            }

            // The long press showing the map target is wired only on developer devices or for
            // accounts whose email contains a fixed substring. Any exception while reading the
            // session is printed and the long press is left unwired.
            if(Utils.isDeveloperDevice() || accountEmail.contains("devteam.example")) {
                imgButtonExtra.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Console.wtf(TAG, "map location = "+msGoogleMap.getCameraPosition().target.toString());
                        FormHelper.alert(mContext, "map location = "+msGoogleMap.getCameraPosition().target.toString());
                        return false;
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Source Address click listener
        mAddressSearch = (TextView) mainView.findViewById(R.id.button_address);

        // On Click Listeners for modifying the search address
        TransparentWrapper addressWrapper = (TransparentWrapper) mainView.findViewById(R.id.layout_address_wrapper);
        addressWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addressIntent = new Intent(mContext, AddressActivity.class);
                if (mGoogleMap != null) {
                    mGoogleMap.setMyLocationEnabled(true);
                    Location myLocation = mGoogleMap.getMyLocation();
                    if (myLocation != null) {
                        addressIntent.putExtra("latitude", myLocation.getLatitude());
                        addressIntent.putExtra("longitude", myLocation.getLongitude());
                    } else {
                        LatLng target = mGoogleMap.getCameraPosition().target;
                        addressIntent.putExtra("latitude", target.latitude);
                        addressIntent.putExtra("longitude", target.longitude);
                    }
                }
                startActivity(addressIntent);
            }
        });
        addressWrapper.setOnLongClickListener(new View.OnLongClickListener() {

            private static final int TEXT_LINE = 0;

            @Override
            public boolean onLongClick(View v) {
                // Shows the full address as a toast only when the first line is ellipsized;
                // getLayout is null before layout. Returning false otherwise lets the normal long
                // click handling go on.
                Layout layout = mAddressSearch.getLayout();
                if (layout != null && layout.getEllipsisCount(TEXT_LINE) > 0) {
                    CharSequence addressText = mAddressSearch.getText();
                    FormHelper.showShortToast(mContext, addressText);
                    return true;
                }
                return false;
            }
        });

        mReservationControl = (ReservationControl)mainView.findViewById(R.id.reservation_control);

        // The view is disabled while the address screen opens and re-enabled after 3000 ms
        // whatever happens. The result comes back under REQUEST_PICKUP_ADDRESS_RIDE_LATER.
        mReservationControl.setRideLaterClick(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                v.setClickable(false);
                CreateReservationType.setIntention(CreateReservationType.ResIntention.RIDE_LATER);

                // Start AddressActivity
                Intent addressIntent = new Intent(mContext, AddressActivity.class);
                if (mGoogleMap != null) {
                    mGoogleMap.setMyLocationEnabled(true);
                    Location myLocation = mGoogleMap.getMyLocation();
                    if (myLocation != null) {
                        addressIntent.putExtra("latitude", myLocation.getLatitude());
                        addressIntent.putExtra("longitude", myLocation.getLongitude());
                        addressIntent.putExtra("isRideLater", true);
                    } else {
                        LatLng target = mGoogleMap.getCameraPosition().target;
                        addressIntent.putExtra("latitude", target.latitude);
                        addressIntent.putExtra("longitude", target.longitude);
                        addressIntent.putExtra("isRideLater", true);
                    }
                }
                startActivityForResult(addressIntent, REQUEST_PICKUP_ADDRESS_RIDE_LATER);

                UIThread.postActionDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 3000);
            }
        });


        // Ride now runs a chain of checks: active job, blackout date, UDF count, session pickup,
        // payment type. It then either opens the UDF screen or checks for an active job once more
        // before requestRideNow. Every exit re-enables the button, and a 5000 ms delayed post
        // re-enables it again in any case.
        mReservationControl.setRideNowClick(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // "Request a Ride" button
                v.setClickable(false);
                CreateReservationType.setIntention(CreateReservationType.ResIntention.RIDE_NOW);

                Console.wtf(TAG, "ride now on click");

                // A one-element array, so the anonymous callback can write the count while the
                // local stays final.
                final int[] udfCount = {0};
                // The moment of the tap, used only to test blackout periods.
                final GregorianCalendar pickupCal = new GregorianCalendar();

                // A server-side active job stops the request, and its dialog button leads to the
                // current ride status screen instead.
                ActiveJobDetector.getActiveJob(mContext, new ActiveJobDetector.Callback() {
                    @Override
                    public void onDetectedActiveJob(String message) {
                        Console.wtf(TAG, "1 detected an active job, handle dat shit yo."+message);


                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setCancelable(true);
                        alert.setTitle(R.string.active_ride);
                        alert.setMessage(R.string.can_not_request_a_ride);
                        alert.setInverseBackgroundForced(true);

                        alert.setNegativeButton(R.string.ok, new
                                DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        CurrentRideStatusFragment frag = new CurrentRideStatusFragment();
                                        Global.getInstance().setLastSeenCurrentRideStatusFragment(frag);
                                        mHomeActivity.switchMapContent(frag);
                                    }
                                });

                        alert.create().show();
                    }

                    @Override
                    public void onUndetectedActiveJob() {
                        // Local ride markers are cleared, because the server reported no active
                        // job.
                        ConsumerSession.removeConfirmationNumber();
                        Global.activeConfNum = null;
                        if(ConsumerSession.getConfirmationNumber() != null || Utils.notNullNotEmpty(Global.activeConfNum) ) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            alert.setCancelable(true);
                            alert.setTitle(R.string.active_ride);
                            alert.setMessage(R.string.can_not_request_a_ride);
                            alert.setInverseBackgroundForced(true);

                            alert.setNegativeButton(R.string.ok, new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            CurrentRideStatusFragment frag = new CurrentRideStatusFragment();
                                            Global.getInstance().setLastSeenCurrentRideStatusFragment(frag);
                                            mHomeActivity.switchMapContent(frag);
                                        }
                                    });

                            alert.create().show();
                        }
                        else {
                            // A ride now request is not sent when the current date is a blackout date
                            if (isDateBlackout(mContext, pickupCal) == null) {

                                if (UDFStorage.getUdfModels() != null) {
                                    udfCount[0] = UDFStorage.getUdfModels().length;
                                    if (udfCount[0] > 0) {
                                        UDFv2Model[] udfModels = UDFStorage.getUdfModels();
                                        for (UDFv2Model m : udfModels) {
                                            Console.wtf(TAG, "RL udf: " + m.toString());
                                        }

                                    }
                                }

                                if (ConsumerSession.getmPickupLocation() != null) {

                                    if (checkPaymentType(mContext)) {


                                        if (udfCount[0] > 0) {

                                            requestChangeAccountUDFs(AccountUDFActivity.RESULT_RIDE_NOW);
                                            v.setClickable(true);

                                        } else {

                                            // If this throws, for example with no current service
                                            // type, a fresh availability check refills the
                                            // filters; the ride now chain below does not wait for
                                            // it.
                                            try {
                                                Integer.valueOf(VehicleFilter.getCurrentServiceType().getID());

                                            } catch (Exception e) {
                                                TransportationJsonClientUsage.checkAvailability(mContext, "NRF ocv3", new LatLng(ConsumerSession.getmPickupLocation().getLatitude(), ConsumerSession.getmPickupLocation().getLongitude()), new TransportationJsonResponseHandler.TransportationCallback() {
                                                    @Override
                                                    public void onSuccess(JSONObject response) {
                                                        ProgressService.dismissProgress("NewRideOCV5");
                                                        Global.lastFilterJSONData = response;
                                                        UpdateStatus status = VehicleFilter.updateFilters(Global.lastFilterJSONData, "NRF1330 2 ");
                                                        updateFilterLabel(status);

                                                    }

                                                    @Override
                                                    public void onFailure(String content) {
                                                        Console.wtf(TAG, content);
                                                    }
                                                });
                                                e.printStackTrace();
                                            }
                                            /**
                                             * Check for an active job once more before
                                             * sending the ride now request.
                                             */
                                            ActiveJobDetector.getActiveJob(mContext, new ActiveJobDetector.Callback() {
                                                @Override
                                                public void onDetectedActiveJob(String message) {
                                                    Console.wtf(TAG, "detected an active job, handle dat shit yo." + message);


                                                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                                                    alert.setCancelable(true);
                                                    alert.setTitle(R.string.active_ride);
                                                    alert.setMessage(R.string.can_not_request_a_ride);
                                                    alert.setInverseBackgroundForced(true);

                                                    alert.setNegativeButton(R.string.ok, new
                                                            DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    CurrentRideStatusFragment frag = new CurrentRideStatusFragment();
                                                                    Global.getInstance().setLastSeenCurrentRideStatusFragment(frag);
                                                                    mHomeActivity.switchMapContent(frag);
                                                                }
                                                            });

                                                    alert.create().show();
                                                }

                                                @Override
                                                public void onUndetectedActiveJob() {
                                                    /**
                                                     * If there is not an active job still, then we
                                                     * will send the ride now request
                                                     */
                                                    ConsumerSession.removeConfirmationNumber();
                                                    requestRideNow();
                                                }

                                                @Override
                                                public void onFailure(String reason) {
                                                    // A failed active job check still clears the stored
                                                    // confirmation number, shows the reason and sends no
                                                    // ride request.
                                                    ConsumerSession.removeConfirmationNumber();

                                                    Console.wtf(TAG, "detected an active job failure, handle dat shit yo.");
                                                    FormHelper.alert(mContext, reason);

                                                }
                                            });

                                            // Re-enabled right after the asynchronous check
                                            // starts; requestRideNow itself runs later, from the
                                            // callback.
                                            v.setClickable(true);


                                        }
                                    } else {

                                        Console.wtf(TAG, "check payment type bad");
                                        v.setClickable(true);

                                    }
                                } else {
                                    FormHelper.alert(mContext, R.string.unknown_location, R.string.please_choose_another_location);
                                    v.setClickable(true);
                                }

                                UIThread.postActionDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        v.setClickable(true);
                                    }
                                }, 5000);
                            } else {
                                v.setClickable(true);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String reason) {
                        // Failing the first active job check stops the chain with the reason
                        // shown.
                        FormHelper.alert(mContext, reason);
                        v.setClickable(true);
                    }
                });
            }
        });
        checkRideLater();
        mTextNearbyCars = (TextView)mainView.findViewById(R.id.textNearbyCars);
        // Set Font Open Sans Semibold
        Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/Open-Sans-Semibold.ttf");
        mTextNearbyCars.setTypeface(font);

        timeForNearestCar = (TextView)mainView.findViewById(R.id.timeForNearestCar);
        Typeface fontRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Myriad-Pro-Regular.ttf");
        timeForNearestCar.setTypeface(fontRegular);

        // Location updater button
        ImageButton buttonLocation = (ImageButton) mainView.findViewById(R.id.buttonLocation);
        buttonLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(mGoogleMap != null && mLocationHandler != null) {
                    mLocationHandler.navigateToUserLocation(mContext);
                }
            }
        });

        FormHelper.setFormHeader(mHomeActivity.getSupportActionBar(), actionBarView);
        com.mivetix.iride.helper.Utils.setFontForAllView((ViewGroup) mainView);
        layoutButton.setVisibility(View.VISIBLE);

        // Filter Receiver
        // Dynamically register receiver to adapt the change of car filter
        mFilterReceiver = new FilterReceiver();
        // Unregistering first guards against a receiver still being registered; the exception
        // thrown for one that is not registered is ignored.
        try {

            mContext.unregisterReceiver(mFilterReceiver);
        } catch (Exception e) {
        }
        IntentFilter intentFilter = new IntentFilter(CAR_FILTER_CHANGED);
        // Paired with the unregister in onDestroyView; while registered, every CAR_FILTER_CHANGED
        // broadcast refreshes the label and cars.
        mContext.registerReceiver(mFilterReceiver, intentFilter);

        // Returns from a chosen vehicle to the list: clears the selection flag, slides the list
        // in, fades the hint with no delay, hides the passenger text and tells the adapter which
        // row was chosen, via pos.
        selectedParentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isItemSelected = false;
                selectedParentItem.setVisibility(View.GONE);
                taxiDetailsList.setVisibility(View.VISIBLE);
                taxiDetailsList.startAnimation(slideInAnimation);
                animation.setStartOffset(0);
                tapToChange.setAnimation(animation);
                mTextNearbyCars.setVisibility(View.GONE);

                carListItemAdapter.onParentItemClick(pos);

            }
        });

        // Reads the tapped vehicle from the first service of the latest availability data at the
        // same index as the row. It fills the name, images, selected car and capacity line, marks
        // the row in the adapter, picks backgrounds by service ID, and swaps to the selected item
        // view.
        taxiDetailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    pos = position;
                    tapToChange.setVisibility(View.VISIBLE);
                    JSONArray services = Global.lastFilterJSONData.getJSONArray("Service");
                    int serviceID = services.getJSONObject(0).getInt("ID");

                    JSONArray vehicleTypes = services.getJSONObject(0).getJSONArray("VehicleTypes");
                    String vehicleTypeStr = vehicleTypes.getJSONObject(position).getString("Type").toUpperCase();
                    String vehicleDescription = vehicleTypes.getJSONObject(position).getString("Description").toUpperCase();
                    String maxLuggage = vehicleTypes.getJSONObject(position).getString("MaxLuggage");
                    String maxPassengers = vehicleTypes.getJSONObject(position).getString("MaxPassenger");

                    if (vehicleDescription != null && vehicleDescription.length() > 0) {
                        taxiType.setText(vehicleDescription);

                        // Names longer than 12 characters after trimming get 13dip text. For
                        // example, "LUXURY SEDAN" is exactly 12, so it keeps its size.
                        if (taxiType.getText().toString().trim().length() > 12)
                            taxiType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

                        Typeface boldFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/Myriad-Pro-Bold.ttf");
                        taxiType.setTypeface(boldFont);
                        view.setSelected(true);
                    }
                    if (vehicleTypeStr != null && vehicleTypeStr.length() > 0) {
                        setCarImage(vehicleTypeStr.trim().toString());
                        setmSelectedCar(vehicleTypeStr.trim().toString());
                    }

                    // The capacity line is shown only when both maximums are non-empty.
                    if (maxPassengers != null && maxPassengers.length() > 0 && maxLuggage != null && maxLuggage.length() > 0) {
                        mTextNearbyCars.setVisibility(View.VISIBLE);

                        String maxPassengerLuggageStr = ResourcesStorage.getString(mContext, R.string.max_passengers_max_luggage, maxPassengers, maxLuggage);
                        mTextNearbyCars.setText(maxPassengerLuggageStr);

                    }

                    carListItemAdapter.updateVehicleType(0, position);
                    // Service ID 3 gets the large backgrounds and a dim_19 right margin on the
                    // logo; every other ID gets the normal ones and dim_15.
                    if (serviceID == 3) {
                        taxiType.setBackgroundResource(R.drawable.service_type_bg_large);
                        tapToChange.setBackgroundResource(R.drawable.tap_to_change_bg_large);
                        ViewGroup.MarginLayoutParams layoutParams =
                                (ViewGroup.MarginLayoutParams) taxiLogo.getLayoutParams();
                        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dim_19), 0);

                    } else {
                        taxiType.setBackgroundResource(R.drawable.service_type_bg);
                        tapToChange.setBackgroundResource(R.drawable.tap_to_change_bg);
                        ViewGroup.MarginLayoutParams layoutParams =
                                (ViewGroup.MarginLayoutParams) taxiLogo.getLayoutParams();
                        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dim_15), 0);
                    }

                    taxiDetailsList.setVisibility(View.GONE);

                    //Animation
                    selectedParentItem.setVisibility(View.VISIBLE);
                    selectedParentItem.startAnimation(slideDownAnimation);

                    // A fresh fade is needed for each pick. It starts 5000 ms later and keeps the
                    // faded state after it ends, so the hint shows briefly and then stays hidden.
                    animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out_slow);
                    animation.setStartOffset(5000);
                    animation.setFillAfter(true);
                    tapToChange.setAnimation(animation);


                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });

        return mainView;
    }

    /**
     * Matches the upper-cased, trimmed type string exactly. Any other string gets the default logo
     * and marker image. The logo border is white in every case, and SEDAN and LUXURY SEDAN share a
     * marker image.
     */
    private void setCarImage(String carType) {
        switch (carType) {
            case "SEDAN":
                taxiLogo.setImageResource(R.drawable.sedan);
                taxiLogo.setBorderColor(getResources().getColor(R.color.white));
                markerCar.setImageResource(R.drawable.sedan_vip_marker_car);
                break;
            case "SUV":
                taxiLogo.setImageResource(R.drawable.suv);
                taxiLogo.setBorderColor(getResources().getColor(R.color.white));
                markerCar.setImageResource(R.drawable.suv_marker_car);
                break;
            case "MINIVAN":
                taxiLogo.setImageResource(R.drawable.minivan);
                taxiLogo.setBorderColor(getResources().getColor(R.color.white));
                markerCar.setImageResource(R.drawable.minivan_marker_car);
                break;
            case "LUXURY SEDAN":
                taxiLogo.setImageResource(R.drawable.vip);
                taxiLogo.setBorderColor(getResources().getColor(R.color.white));
                markerCar.setImageResource(R.drawable.sedan_vip_marker_car);
                break;
            default:
                taxiLogo.setImageResource(R.drawable.default_vehicle);
                taxiLogo.setBorderColor(getResources().getColor(R.color.white));
                markerCar.setImageResource(R.drawable.blackcar_in_marker);
                break;
        }
    }

    /**
     * Index of the last tapped row, handed to the adapter when the user goes back to the list.
     */
    int pos;


    /**
     * Rebuilds the adapter only when the first service's Type differs from globalType or
     * globalType is empty. For example, two answers both typed "X" leave the list and the user's
     * row alone. A rebuild makes the first vehicle type the selected car.
     */
    private void getAllListOfCars(JSONObject response) {
        getMapFragment();
        try {
            JSONArray services = response.getJSONArray("Service");
            JSONArray vehicleTypes = services.getJSONObject(0).getJSONArray("VehicleTypes");
            String serviceType = services.getJSONObject(0).getString("Type");
            int serviceID = services.getJSONObject(0).getInt("ID");
            if(globalType.equals("") || !serviceType.equals(globalType)) {
                globalType = serviceType;
                carListItemAdapter = new CarListItemAdapter(mContext, vehicleTypes, this, serviceID);
                taxiDetailsList.setAdapter(carListItemAdapter);

                if (selectedParentItem.getVisibility() == View.VISIBLE)
                    selectedParentItem.setVisibility(View.GONE);

                taxiDetailsList.setVisibility(View.VISIBLE);

                setmSelectedCar(vehicleTypes.getJSONObject(0).getString("Type").trim().toString());

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Checks availability at the default coordinates at once, and 3000 ms later at the most recent
     * location if one is known; each success updates the filters and label.
     */
    private void checkAvailabilityNoLocBackup() {

        TransportationJsonClientUsage.checkAvailability(mContext, "NRF1645", new LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE), new TransportationJsonResponseHandler.TransportationCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                ProgressService.dismissProgress("NewRide1650");
                Global.lastFilterJSONData = response;
                UpdateStatus status = VehicleFilter.updateFilters(Global.lastFilterJSONData, "NRF1652 2 ");
                updateFilterLabel(status);
            }

            @Override
            public void onFailure(String content) {
                Console.wtf(TAG, content);
            }
        });

        UIThread.postActionDelayed(new Runnable() {
            @Override
            public void run() {
                if (Global.mostRecentLocation != null) {
                    try {
                        TransportationJsonClientUsage.checkAvailability(mContext, "NRF1669", new LatLng(Global.mostRecentLocation.getLatitude(), Global.mostRecentLocation.getLongitude()), new TransportationJsonResponseHandler.TransportationCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                ProgressService.dismissProgress("NewRide1674");
                                Global.lastFilterJSONData = response;
                                UpdateStatus status = VehicleFilter.updateFilters(Global.lastFilterJSONData, "NRF1677 2 ");
                                updateFilterLabel(status);

                            }

                            @Override
                            public void onFailure(String content) {
                                Console.wtf(TAG, content);
                            }
                        });
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, 3000);
    }
    /**
     * Undoes onCreateView's settings: the menu goes back to left only with full screen touch, the
     * filter receiver is unregistered (a failure is ignored) and the fragment leaves the bus.
     */
    @Override
    public void onDestroyView() {
        mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mMenu.setMode(SlidingMenu.LEFT);

        if (mFilterReceiver != null) {
            try {
                mContext.unregisterReceiver(mFilterReceiver);
            } catch (Exception e) {
            }
        }
        removeFromEventBus();
        super.onDestroyView();
    }

    /**
     * Restarts location updates and the refresh timer. It fetches configuration at most once a
     * minute across instances, replaces the location manager that onStop will disconnect, reloads
     * cars after 500 ms and dismisses any stuck progress dialog after 5000 ms.
     */
    @Override
    public void onStart() {
        super.onStart();
        Console.wtf(TAG, "onStart");
        addToEventBus();
        if(mLocationHandler != null) {
            mLocationHandler.startLocationUpdates();
        }

        String accountID = ConsumerIDs.getAccountID(mContext);
        Time currentTime = new Time();
        currentTime.setToNow();
        // Avoid repeated config calls
        if(Global.lastObtainConfig == null || currentTime.toMillis(false) - Global.lastObtainConfig.toMillis(false) > 60000) {
            Global.lastObtainConfig = new Time();
            Global.lastObtainConfig.setToNow();
            ConfigProvider.obtainConfig(mContext, accountID, new ConfigProvider.Callback() {
                @Override
                public void onSuccess(JSONObject result) {

                }

                @Override
                public void onFailure(String reason) {

                }
            });
        }

        BetterLocationManager.disconnectClient();
        startedLocationManager = new BetterLocationManager(getActivity(), true);

        try {
            // The static map may belong to an earlier instance. Its target is read after 500 ms,
            // and a null pointer is printed rather than thrown.
            if (msGoogleMap != null) {
                Console.wtf(TAG, "1293 moving map to "+msGoogleMap.getCameraPosition().target.toString());
                UIThread.postActionDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LatLng target = msGoogleMap.getCameraPosition().target;
                        getNearbyCars(mContext, target);
                        Console.wtf(TAG, "1302 moving map to "+target.toString());
                    }
                }, 500);

            } else
            {
                Console.wtf(TAG, "mGoogle map null 1303");
                if(msGoogleMap == null) {
                    Console.wtf(TAG, "msGoogle map null 1305");
                } else
                {
                    Console.wtf(TAG, "msGoogle map not null 1307");
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // check available cars
        startNewTimer();

        UIThread.postActionDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressService.dismissProgress("NRF initial progress fix");
            }
        }, 5000);
    }

    /**
     * Stops updates, the manager created in onStart and the timer, so no refresh runs while the
     * fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        Console.wtf(TAG, "onStop");
        removeFromEventBus();
        if(mLocationHandler != null) {
            mLocationHandler.stopLocationUpdates();
        }

        startedLocationManager.disconnectMyClient();
        stopTimer();
    }


    /**
     * Global.onPause tells onResume that this is a return from pause; the bus is left so events do
     * not reach a paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        Global.onPause = true;
        fragmentRunning = false;
        removeFromEventBus();
    }

    /**
     * Marks the ride now menu item and rejoins the bus. A pending pickup address from the address
     * screen is applied once: it becomes the session pickup, the map moves there and the formatted
     * address is shown. The camera handling then runs at once for the new spot.
     */
    @Override
    public void onResume() {
        super.onResume();

        fragmentRunning = true;

        MenuFragment.selectItem(R.id.menu_link_ride_now);
        addToEventBus();

        if(mGoogleMap != null) {
            if (mPickupAddress != null) { /* location selected from the address screen */

                ConsumerSession.setmPickupLocation(mPickupAddress, "nrf6");
                MapHelper.toLocation(mGoogleMap, mPickupAddress, 0, 15);
                mAddressSearch.setText(MapHelper.formatAddress(mPickupAddress));
                mPickupAddress = null;

                CameraPosition c = mGoogleMap.getCameraPosition();
                mCameraChangeListener.onCameraChange(c);
            } else if (Global.onPause) {
                Global.onPause = false;
            }
        }
    }
    /**
     * Wraps the global bus in a new main thread wrapper each time. A registration that throws is
     * swallowed and leaves isOnBus false, so the next call tries again.
     */
    private void addToEventBus() {
        Console.wtf(TAG, "add to event bus");
        if(!isOnBus) {
            Console.wtf(TAG, "add to event not on bus");
            MainThreadEventBus bus = new MainThreadEventBus(GlobalEventBus.getInstance());
            try {
                bus.register(this);
                isOnBus = true;
            } catch(Exception e) {

            }
        }

    }

    /**
     * Mirrors addToEventBus; a failed unregister keeps isOnBus true.
     */
    private void removeFromEventBus() {
        Console.wtf(TAG, "removeFromEventBus");
        if(isOnBus) {
            Console.wtf(TAG, "removeFromEventBus is on bus");
            MainThreadEventBus bus = new MainThreadEventBus(GlobalEventBus.getInstance());
            try {
                bus.unregister(this);
                isOnBus = false;
            } catch(Exception e) {

            }
        }
    }

    /**
     * Ride now with a stored confirmation number or active job number shows the active ride alert.
     * Ride now otherwise asks the server first, opening the UDF screen when no job is found or the
     * check fails. Ride later opens the UDF screen directly. The result returns through
     * REQUEST_CHANGE_ACCOUNT_UDF.
     */
    private void requestChangeAccountUDFs(final int udfMode) {
        if(udfMode == AccountUDFActivity.RESULT_RIDE_NOW && (ConsumerSession.getConfirmationNumber() != null || Utils.notNullNotEmpty(Global.activeConfNum))){
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setCancelable(true);
            alert.setTitle(R.string.active_ride);
            alert.setMessage(R.string.can_not_request_a_ride);
            alert.setInverseBackgroundForced(true);

            alert.setNegativeButton(R.string.ok, new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            CurrentRideStatusFragment frag = new CurrentRideStatusFragment();
                            Global.getInstance().setLastSeenCurrentRideStatusFragment(frag);
                            mHomeActivity.switchMapContent(frag);
                        }
                    });

            alert.create().show();
        } else if (udfMode == AccountUDFActivity.RESULT_RIDE_NOW) {
            /**
             * Check to see if there is an active job to see if we show custom form
             */
            ActiveJobDetector.getActiveJob(mContext, new ActiveJobDetector.Callback() {
                @Override
                public void onDetectedActiveJob(String reason) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setCancelable(true);
                    alert.setTitle(R.string.active_ride);
                    alert.setMessage(R.string.can_not_request_a_ride);
                    alert.setInverseBackgroundForced(true);

                    alert.setNegativeButton(R.string.ok, new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    CurrentRideStatusFragment frag = new CurrentRideStatusFragment();
                                    Global.getInstance().setLastSeenCurrentRideStatusFragment(frag);
                                    mHomeActivity.switchMapContent(frag);
                                }
                            });

                    alert.create().show();
                }

                @Override
                public void onUndetectedActiveJob() {
                    Intent intent = new Intent(mContext, AccountUDFActivity.class);
                    intent.putExtra(AccountUDFActivity.EXPECTED_RESULT, udfMode);
                    startActivityForResult(intent, AccountUDFActivity.REQUEST_CHANGE_ACCOUNT_UDF);
                }

                @Override
                public void onFailure(String reason) {
                    Intent intent = new Intent(mContext, AccountUDFActivity.class);
                    intent.putExtra(AccountUDFActivity.EXPECTED_RESULT, udfMode);
                    startActivityForResult(intent, AccountUDFActivity.REQUEST_CHANGE_ACCOUNT_UDF);
                }
            });
        } else {
            Intent intent = new Intent(mContext, AccountUDFActivity.class);
            intent.putExtra(AccountUDFActivity.EXPECTED_RESULT, udfMode);
            startActivityForResult(intent, AccountUDFActivity.REQUEST_CHANGE_ACCOUNT_UDF);
        }
    }

    /**
     * Setup Picker UI (use for pick pickup points)
     */
    private void setupPickerUIListView() {
        // A tap records the wheel index and moves the camera to that point, which also stores it
        // as the session's pickup point.
        mPickerUIListView.setOnClickItemPickerUIListener(new PickerUIListView.PickerUIItemClickListener() {
            @Override
            public void onItemClickItemPickerUI(int wheelPosition, int position, String text) {
                mCurrentPickerUIIndex = position;
                moveCameraToCurrentPickupPoint();
            }
        });
    }

    /**
     * Copies the index and list first, so both values come from the same moment. An index beyond a
     * shorter, newer list is ignored.
     */
    private void moveCameraToCurrentPickupPoint() {
        int pickupPointIndex = mCurrentPickerUIIndex;
        List<PickUpPointModel> pickupPointList = mPickUpPointList;
        if (pickupPointList != null && pickupPointIndex < pickupPointList.size()) {
            PickUpPointModel pickUpPointModel = pickupPointList.get(pickupPointIndex);
            moveCameraToPickupPoint(pickUpPointModel);
            ConsumerSession.setSelectedPickUpPointModel(pickUpPointModel); // set current pickup point
        }
    }

    /**
     * Animates to the point, remembers it and shows its name. The finished move is a camera
     * change, so the listener reloads availability and cars there. With no map, nothing changes,
     * not even the address text.
     */
    private void moveCameraToPickupPoint(PickUpPointModel pickUpPointModel) {
        LatLng pickupPointLatLng = mLastPickupPointLatLng;
        if (pickupPointLatLng != null && pickupPointLatLng.equals(pickUpPointModel)) {
            return;
        }
        if (mGoogleMap != null) {
            CameraUpdate cameraPositionUpdate = CameraUpdateFactory.newLatLng(pickUpPointModel.getLocation());
            mGoogleMap.animateCamera(cameraPositionUpdate);
            mLastPickupPointLatLng = pickUpPointModel.getLocation();
            mAddressSearch.setText(pickUpPointModel.getName());
        }

    }

    /**
     * The ride information result comes back as code 123 in onActivityResult.
     */
    private void requestRideLater() {
        startActivityForResult(new Intent(mContext, RideInformationActivity.class), 123);
    }

    /**
     * Refuses ride now with no cars nearby unless the configuration forces it, and with a stored
     * or active confirmation number. Otherwise it sets rideNowFlag and goes on to airport
     * detection with the current time.
     */
    private void requestRideNow() {
        Console.wtf(TAG, "requestRideNow() 1380");

        /**
         * Only allow ride now if there are cars nearby
         */
        if (mNearbyCars.isEmpty() && !AssemblyConfig.forceAllowRideNow(mContext)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setCancelable(true);
            alert.setTitle(R.string.no_nearby_cars);
            alert.setMessage(R.string.no_cars_near_pickup_location);
            alert.setInverseBackgroundForced(true);

            alert.setNegativeButton(R.string.ok, new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

            alert.create().show();
        } else {
            if(ConsumerSession.getConfirmationNumber() != null || Utils.notNullNotEmpty(Global.activeConfNum) ) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setCancelable(true);
                alert.setTitle(R.string.active_ride);
                alert.setMessage(R.string.can_not_request_a_ride);
                alert.setInverseBackgroundForced(true);

                alert.setNegativeButton(R.string.ok, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                CurrentRideStatusFragment frag = new CurrentRideStatusFragment();
                                Global.getInstance().setLastSeenCurrentRideStatusFragment(frag);
                                mHomeActivity.switchMapContent(frag);
                            }
                        });

                alert.create().show();
            }
            else {
                final Calendar pickupCal = Calendar.getInstance();
                pickupCal.setTime(new Date(System.currentTimeMillis()));
                Global.rideNowFlag = true;
                Intent intent = new Intent(mContext, RideInformationActivity.class);
                detectAirport(pickupCal);
            }
        }
    }

    /**
     * Detect airport
     */
    private void detectAirport(final Calendar pickupCal) {

        ProgressService.dismissProgress("nrf detectair");
        ProgressService.showProgress(mContext, false, new ProgressService.ProgressFactory() {
            @Override
            public ProgressService.XProgressDialog buildProgressDialog(final Context context) {

                return new ProgressService.XProgressDialog(context, "Detecting airport...") {

                    private RequestAction mAction;

                    @Override
                    public void onShow() {

                        mAction = AirportDetector.detectAirport(ConsumerSession.getmPickupLocation(), new AirportDetector.Callback() {
                            @Override
                            public void onDetectionCompleted(boolean isAirport) {
                                if (isAirport) {
                                    Date pickupDate = new Date();

                                    // Without a calendar the pickup time sent is the moment of
                                    // detection.
                                    if (pickupCal != null) {
                                        pickupDate = pickupCal.getTime();
                                    }
                                    Intent intent = new Intent(mContext, AirlineInformationActivity.class);
                                    intent.putExtra(AirlineInformationActivity.PICKUP_TIME, pickupDate);
                                    startActivityForResult(intent, AirlineInformationActivity.REQUEST_SET_AIRPORT_INFORMATION);
                                } else {

                                    if(Global.rideNowFlag) {
                                        Intent intent = new Intent(mContext, RideNowCommentsActivity.class);
                                        intent.putExtra("skipToComments", true);
                                        startActivityForResult(intent, 94);
                                    } else
                                    {
                                        Intent finalDestinationIntent = new Intent(mContext, DestinationActivity.class);
                                        finalDestinationIntent.putExtra(AppResources.EXTRA_CALENDAR, pickupCal);

                                        finalDestinationIntent.putExtra("timeInMarker", getmNearByCarMinutes());
                                        finalDestinationIntent.putExtra("selectedCar", getmSelectedCar());

                                        startActivityForResult(finalDestinationIntent, 150);
                                    }
                                }
                                ProgressService.dismissProgress("DetectAirport1");
                            }

                            @Override
                            public void onFailure(String reason) {
                                // A failed detection closes the dialog, shows the reason and
                                // starts no screen.
                                ProgressService.dismissProgress("DetectAirport1");
                                FormHelper.alert(mContext, reason);
                            }
                        });
                    }

                    @Override
                    public void onDismiss() {
                        mAction.interruptRequest();
                    }
                };
            }
        });
    }

    /**
     * Builds a directions URL from the first car to the camera target and downloads the travel
     * minutes, which become the label and the stored minutes. Any failure reading the car gives
     * the no-cars label. Ride now is then enabled or disabled by whether cars exist, unless the
     * configuration forces it.
     */
    private void updateETA() {
        Address addressObj = ConsumerSession.getmPickupLocation();

        //request car ETA
        if (mNearbyCars.size() > 0 && addressObj != null) {
            JSONObject carObject = mNearbyCars.get(NEARBY_CAR_INDEX);
            try {
                double carLat = carObject.getDouble(LATITUDE);
                double carLng = carObject.getDouble(LONGITUDE);
                LatLng source = new LatLng(carLat, carLng);
                LatLng destination = mGoogleMap.getCameraPosition().target;

                if (mEtaRequest != null) {
                    mEtaRequest.interruptRequest();
                }
                String url = getDirectionsUrl(source, destination);
                DownloadTimeDataTask downloadTask = new DownloadTimeDataTask(new ParseDataResponse() {
                    @Override
                    public void processFinish(int minutes) {
                        try {
                            mReservationControl.enabledControl(false);
                            String timeText = ResourcesStorage.getString(mContext, R.string.min_away, minutes);
                            timeForNearestCar.setText(timeText);
                            timeForNearestCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                            setmNearByCarMinutes(minutes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                downloadTask.execute(url);
            } catch (Exception e) {
                noNearbyCars();
            }
        } else {
           noNearbyCars();
        }

        // Enable button depending on if nearby cars exist
        if (mNearbyCars.isEmpty() && !AssemblyConfig.forceAllowRideNow(mContext)) {
            mReservationControl.disabledRideNow();
        } else {
            mReservationControl.enabledRideNow();
        }
    }

    /**
     * Shares its label with the wait text, at size 8dip against 9dip for the minutes.
     */
    private void noNearbyCars() {
        timeForNearestCar.setText(R.string.no_nearby_cars_marker);
        timeForNearestCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
    }



    /**
     * Clearing the map removes every marker, so a pending pickup address asks for its marker check
     * again. For the first car, minutes are (Distance / 32187) * 60 + 5 in integer arithmetic. For
     * example, a Distance of 50000 gives 1 * 60 + 5 = 65, and 20000 gives 0 * 60 + 5 = 5. Each car
     * becomes a flat marker rotated by its Bearing.
     */
    private void populateCarOverlay(ArrayList<JSONObject> nearbyCars) {

        mGoogleMap.clear();


        if (mPickupAddress != null) {
            updatePickupMarker(getActivity(), mPickupAddress);
        }

        // Add Markers
        for (int i = 0; i < nearbyCars.size(); i++) {
            JSONObject carObject = nearbyCars.get(i);
            Log.wtf(TAG, "xxx " + carObject.toString());
            try {


                MarkerOptions markerOptions = new MarkerOptions();

                if(i == NEARBY_CAR_INDEX) {
                    Console.d(TAG, "setmNearByCarMinutes "+carObject.getInt("Distance")+" meters");
                    Console.d(TAG, "setmNearByCarMinutes "+((carObject.getInt("Distance")/32187) *60 + 5)+" minutes");

                    setmNearByCarMeters(carObject.getInt("Distance")/32187);
                    String timeText = ResourcesStorage.getString(mContext, R.string.min_away, (carObject.getInt("Distance")/32187) *60 + 5 );
                    timeForNearestCar.setText(timeText);
                    timeForNearestCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                    setmNearByCarMinutes((carObject.getInt("Distance")/32187) *60 + 5);

                    Console.d(TAG, "getmNearByCarMinutes "+getmNearByCarMinutes()+" minutes");
                }


                double carLatitude = carObject.getDouble(LATITUDE);
                double carLongitude = carObject.getDouble(LONGITUDE);

                BitmapDescriptor icon;

                double carAngle = carObject.getDouble("Bearing");

                // optJSONArray returns null when the key is missing; the null pointer is caught
                // below and only that car's marker is skipped.
                JSONArray serviceTypeArr = carObject.optJSONArray("ServiceTypes");
                // A car with one service type picks by that type, and others by the current
                // filter's service. Every branch picks R.drawable.carmarker, so the icon looks the
                // same in every case.
                if(serviceTypeArr.length() == 1) {
                    switch (serviceTypeArr.getInt(0)) {
                        case 0:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                        case 1:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                        case 2:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                        case 3:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                        case 4:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                        case 5:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                        default:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                    }
                } else {
                if(VehicleFilter.getCurrentServiceType() != null) {
                    switch(VehicleFilter.getCurrentServiceType().getID()) {
                        case 0:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                        case 1:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                        case 2:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                        case 3:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                        case 4:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                        case 5:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;
                        default:
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                            break;

                    }
                } else {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                }
            }
                markerOptions.position(new LatLng(carLatitude, carLongitude));
                markerOptions.flat(true);
                if(icon == null) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.carmarker);
                }
                markerOptions.icon(icon);

                final Marker carMarker = mGoogleMap.addMarker(markerOptions);
                // The bearing is turned into a float through its string form, and the rotation is
                // in degrees clockwise.
                carMarker.setRotation(Float.parseFloat(String.valueOf(carAngle)));
            } catch (Exception e) {
            }
        }
        if (mNearbyCars.isEmpty() && mNearbyCars.size() > 0) {
            mNearbyCars.clear();
        }

        // The new list replaces the old one, so hasNearbyCars and the ride now checks read this
        // answer.
        mNearbyCars = nearbyCars;

        checkRideLater();
    }

    /**
     * Returns the first blackout period that contains the pickup time, or null when there is none.
     * The ride is refused in any such period, so its courtesy alert is always shown.
     */
    public BlackoutDateModel isDateBlackout(Context context, GregorianCalendar pickupCal) {

        // No list or an empty list returns null with no alert. Otherwise only the first period
        // containing the pickup time is alerted and returned, and later periods are not checked.
        if (ConsumerIDs.getmBlackoutdates() != null && ConsumerIDs.getmBlackoutdates().size() != 0) {
            for (BlackoutDateModel blackoutDateModel : ConsumerIDs.getmBlackoutdates()) {
                if (blackoutDateModel.isWithinRangeS(pickupCal.getTimeInMillis())) {
                    Console.wtf(TAG, "isDateBlackout2");
                    FormHelper.alert(context, blackoutDateModel.getCourtesyMessage());
                    return blackoutDateModel;
                }
            }
            Console.wtf(TAG, "isDateBlackout3");
        } else {
            Console.wtf(TAG, "isDateBlackout1");
            return null;
        }
        return null;
    }

    /**
     * Get nearby cars by latitude and longitude
     *
     * @param context
     * @param value
     */
    private void getNearbyCars(Context context, final LatLng value) {
        Console.wtf(TAG, "get cars near "+value.toString());

        mNearbyCars.isEmpty();
        Time now = new Time();
        now.setToNow();

        // Only the first call fills it; later calls leave the earlier time.
        if(lastNearbyCarsRequest == null) {
            lastNearbyCarsRequest = new Time(now);
        }

        timeForNearestCar.setText(R.string.wait);
        timeForNearestCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);

        if (mNearbyCarsRequest != null  ) {
            mNearbyCarsRequest.interruptRequest();
        }

        mNearbyCarsRequest = NearbyCarsDetector.getNearbyCars(context, value, new NearbyCarsDetector.Callback() {
            @Override
            public void onFound(ArrayList<JSONObject> nearbyCars) {
                populateCarOverlay(nearbyCars);
                resetTimer();
            }

            @Override
            public void onNotFound() {
                mGoogleMap.clear();
                mNearbyCars.clear();
                noNearbyCars();
                resetTimer();
            }

            @Override
            public void onFailure(String reason) {
                // A failure is treated like "no cars" once its request is interrupted.
                if (mNearbyCarsRequest != null) {
                    mNearbyCarsRequest.interruptRequest();
                }
                onNotFound();
            }
        });


    }

    /**
     * Return the API URL
     * @param source
     * @param destination
     * @return ETA API URL
     */
    private static String getDirectionsUrl(LatLng source, LatLng destination) {
        String sourceFixed = "origin=" + source.latitude + "," + source.longitude;

        String destinationFixed = "destination=" + destination.latitude + "," + destination.longitude;

        String parameters = sourceFixed + "&" + destinationFixed
                + "&sensor=false";
        // Output format
        String output = "json";
        // Building the URL to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?"
                + parameters;
        // The API key is kept out of the log
        Console.wtf(TAG, " getDirectionsUrl: " + url);
        return url + "&key=YOUR_GOOGLE_MAPS_API_KEY";
    }

    /**
     * Handles every camera stop when the map may move, or the first one after app start. It
     * interrupts availability, car and ETA requests, then checks availability at the target. On
     * success it refreshes filters, the vehicle list and cars; on failure it clears them and
     * disables the control. It may also reverse-geocode the target into the session pickup.
     */
    private GoogleMap.OnCameraChangeListener mCameraChangeListener = new GoogleMap.OnCameraChangeListener() {

        // The running reverse-geocode request, interrupted before a new lookup starts.
        RequestAction mLocationRequest;
        RequestAction mAvailabilityRequest;
        // The geocoder is asked for at most one address.
        private static final int LIMIT = 1;

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {


            boolean camloadedFlag = Global.appJustStarted;
            // Clearing appJustStarted makes the first change count once even when the map cannot
            // move.
            if (AssemblyConfig.canMoveMap(mContext) || Global.appJustStarted) {
                Global.appJustStarted = false;
                final LatLng camPos = cameraPosition.target;
                if (mAvailabilityRequest != null) {
                    mAvailabilityRequest.interruptRequest();
                }
                if (mNearbyCarsRequest != null) {
                    mNearbyCarsRequest.interruptRequest();
                }
                if (mEtaRequest != null) {
                    mEtaRequest.interruptRequest();
                }

                Time now = new Time();
                now.setToNow();

                // With no stored check time, or more than 2000 ms since it, this branch also
                // fetches pickup points once the map is loaded. The other branch skips them but
                // dismisses the progress dialog on success.
                if(Global.lastCheckAvailability == null || (now.toMillis(false) - Global.lastCheckAvailability.toMillis(false) > 2000)) {
                    if(isMapLoaded)
                        getPickUpPointsFromApi(camPos);


                    mAvailabilityRequest = TransportationJsonClientUsage.checkAvailability(mContext, "NRF updatePickupMarker 1", camPos, new TransportationJsonResponseHandler.TransportationCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Global.lastFilterJSONData = response;

                            UpdateStatus status = VehicleFilter.updateFilters(response, "NRF193");

                            updateFilterLabel(status);

                            // The control is enabled before the vehicle list and cars load, so it
                            // reflects availability rather than car count.
                            mReservationControl.enabledControl(true);
                            if(!isItemSelected)
                                getAllListOfCars(response);
                            getNearbyCars(mContext, camPos);

                            Console.wtf(TAG, "177 moving map to "+camPos.toString());

                        }

                        @Override
                        public void onFailure(String content) {
                            // disable buttons and markers
                            mReservationControl.disabledControl(content);
                            updateFilterLabel(UpdateStatus.NOT_FOUND);
                            mNearbyCars.clear();
                            mGoogleMap.clear();
                            noNearbyCars();

                            if (mNearbyCarsRequest != null) {
                                mNearbyCarsRequest.interruptRequest();
                            }
                            if (mEtaRequest != null) {
                                mEtaRequest.interruptRequest();
                            }
                            if (mAvailabilityRequest != null) {
                                mAvailabilityRequest.interruptRequest();
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            // The wait text is shown as soon as the request starts, replacing any
                            // stale minutes.
                            timeForNearestCar.setText(R.string.wait);
                            timeForNearestCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                        }

                    });
                } else {
                    mAvailabilityRequest = TransportationJsonClientUsage.checkAvailability(mContext, "NRF updatePickupMarker 2", camPos, new TransportationJsonResponseHandler.TransportationCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            ProgressService.dismissProgress("NewRideFragCheckAvail");
                            Global.lastFilterJSONData = response;

                            UpdateStatus status = VehicleFilter.updateFilters(Global.lastFilterJSONData, "NRF237 2 ");
                            updateFilterLabel(status);
                            mReservationControl.enabledControl(true);
                            getNearbyCars(mContext, camPos);
                            if(!isItemSelected)
                                getAllListOfCars(response);
                        }
                        @Override
                        public void onFailure(String content){
                            Console.wtf(TAG, content);
                            mReservationControl.disabledControl(content);
                            updateFilterLabel(UpdateStatus.NOT_FOUND);
                            mNearbyCars.clear();
                            mGoogleMap.clear();
                            noNearbyCars();

                            if (mNearbyCarsRequest != null) {
                                mNearbyCarsRequest.interruptRequest();
                            }
                            if (mEtaRequest != null) {
                                mEtaRequest.interruptRequest();
                            }
                            if (mAvailabilityRequest != null) {
                                mAvailabilityRequest.interruptRequest();
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            timeForNearestCar.setText(R.string.wait);
                            timeForNearestCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                        }
                    });
                    Console.wtf(TAG, "202 moving map to "+camPos.toString());
                }

                // For handling the cancellation of the request
                if (mLocationRequest != null) {
                    mLocationRequest.interruptRequest();
                }

                // The first time there is no selected address, so one at 0,0 is made; the distance
                // is then large, and the lookup runs.
                if (Global.selectedAddress == null) {
                    Global.selectedAddress = new Address(Locale.US);
                    Global.selectedAddress.setLatitude(0);
                    Global.selectedAddress.setLongitude(0);
                }
                // Distance in miles between the selected address and the target. 0.005 mile is
                // about 8 m, so smaller drags keep the current address.
                double distance = distanceBetweenCoords(new LatLng(Global.selectedAddress.getLatitude(), Global.selectedAddress.getLongitude()), new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude));

                // Look up the address only when the map moved away from the selected address
                if(distance > .005 && !Global.wasAddressSelected && fragmentRunning) {

                    Global.selectedAddress = null;


                    mLocationRequest = GeocoderWrapper.fromLocation(mContext, cameraPosition.target.latitude, cameraPosition.target.longitude, LIMIT, new GeocoderWrapper.Callback() {

                        @Override
                        public void onReceive(List<Address> addresses) {
                            // The first address becomes the session pickup. A "START: " prefix
                            // from the formatter is removed, and the text field is updated only
                            // when no pickup point is selected, so a point's name is kept.
                            Address address = addresses.get(ADDRESS_INDEX);
                            ConsumerSession.setmPickupLocation(address, "nrf1");

                            String fixedAddress = MapHelper.formatAddress(address);

                            if (fixedAddress.startsWith("START: ")) {
                                fixedAddress = fixedAddress.substring("START: ".length());
                            }

                            if (ConsumerSession.getSelectedPickUpPointModel() == null) {
                                mAddressSearch.setText(fixedAddress);
                            }
                        }

                        @Override
                        public void onFailed(String content) {
                            // Clearing the session pickup makes the ride now and ride later flows
                            // stop with the unknown location alert until a lookup succeeds.
                            ConsumerSession.setmPickupLocation(null, "nrf2");
                            mAddressSearch.setText(R.string.can_not_obtain_location);
                        }

                        @Override
                        public void onNotFound() {
                            ConsumerSession.setmPickupLocation(null, "nrf3");
                            mAddressSearch.setText(R.string.select_pickup);
                        }
                    });
                } else
                {
                    Global.wasAddressSelected = false;
                }
            }

        }
    };

    public int getmNearByCarMinutes() {
        return mNearByCarMinutes;
    }

    /**
     * Mirrors the value into Global.timeInMarker, so other screens read the same minutes.
     */
    public void setmNearByCarMinutes(int mNearByCarMinutes) {
        this.mNearByCarMinutes = mNearByCarMinutes;
        Global.timeInMarker = this.mNearByCarMinutes;
    }

    public int getmNearByCarMeters() {
        return mNearByCarMeters;
    }

    public void setmNearByCarMeters(int mNearByCarMeters) {
        this.mNearByCarMeters = mNearByCarMeters;
    }

    public String getmSelectedCar() {
        return this.mSelectedCar;
    }

    /**
     * Mirrors the value into Global.selectedCar.
     */
    public void setmSelectedCar(String mSelectedCar) {
        this.mSelectedCar = mSelectedCar;
        Global.selectedCar = mSelectedCar;
    }

    /**
     * Wraps the platform LocationManager for one map. It chooses the best enabled provider and
     * registers a listener that also serves as the map's location source. It answers which kind of
     * fix exists and moves the map to the user.
     */
    private class LocationHandler {

        private static final String TAG = "Location Handler";

        /**
         * Zero distance and zero time ask the provider for updates as often as it delivers them.
         */
        private static final int UPDATE_DISTANCE_INTERVAL = 0;
        private static final int UPDATE_TIME_INTERVAL = 0;

        /**
         * Codes returned by getLocationSource and switched on in runLocationTask.
         */
        private static final int SOURCE_UNKNOWN_LOCATION = -1;
        private static final int SOURCE_LAST_KNOWN_LOCATION = 0;
        private static final int SOURCE_CURRENT_LOCATION = 1;

        /**
         * Shadows the fragment's mGoogleMap inside this class; it is the map passed to the
         * constructor.
         */
        public GoogleMap mGoogleMap;
        private LocationUpdateListener mLocationUpdateListener;
        private LocationManager mLocationManager;
        private String mBestProvider;



        /**
         * Receives provider fixes and is also set as the map's location source; the map's listener
         * passed to activate is not kept.
         */
        private class LocationUpdateListener implements LocationListener, LocationSource {

            /**
             * Best fix so far by LocationHelper.isBetterLocation. Once set, getLocationSource
             * reports a current location and navigation uses it directly.
             */
            public Location mCurrentBestLocation;

            @Override
            public void onLocationChanged(Location location) {
                // The first fix seeds the global location; after that only better fixes replace
                // it.
                if (Global.mostRecentLocation == null) {
                    Global.mostRecentLocation = location;

                    Console.v(TAG, "1 writing Global.mostRecentLocation " + location.toString());
                }
                lastLocation = location;

                if (LocationHelper.isBetterLocation(location, mCurrentBestLocation)) {
                    mCurrentBestLocation = location;


                    Global.mostRecentLocation = location;
                    Console.v(TAG, "2 writing Global.mostRecentLocation " + location.toString());

                    Log.v(TAG, "Current location: [" + location.getLatitude() + ", " + location.getLongitude() + "]");

                    // Calls the fragment's handler directly rather than through the bus, so it
                    // runs even while the fragment is off the bus.
                    userLocationUpdate(new UserLocationInfoReturned(location));
                }
            }

            @Override
            public void activate(LocationSource.OnLocationChangedListener listener) {
            }

            @Override
            public void deactivate() {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        }


        public LocationHandler(GoogleMap googleMap) {
            mGoogleMap = googleMap;
        }

        /**
         * Proceeds only when LocationHelper finds a provider, otherwise it opens the GPS settings
         * screen. The manager then stays null, so isLocationEnabled returns false and later
         * getters try the setup again.
         */
        public void setupLocationListener(Context context) {
            if (gpsEnabled(context)) {
                mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                mLocationUpdateListener = new LocationUpdateListener();
                Criteria criteria = new Criteria();
                // With true, only enabled providers are considered.
                mBestProvider = mLocationManager.getBestProvider(criteria, true);
                mLocationManager.requestLocationUpdates(mBestProvider, UPDATE_TIME_INTERVAL, UPDATE_DISTANCE_INTERVAL, mLocationUpdateListener);
                mGoogleMap.setLocationSource(mLocationUpdateListener);
                mGoogleMap.setMyLocationEnabled(true);
            } else {
                LocationHelper.showGpsSettingsScreen(context);
            }
        }

        /**
         * Does nothing until setupLocationListener has created the manager and listener. The
         * provider is picked again on each start, since the enabled set may have changed while
         * stopped.
         */
        public void startLocationUpdates() {
            if (mLocationManager != null && mLocationUpdateListener != null) {
                Criteria criteria = new Criteria();
                mBestProvider = mLocationManager.getBestProvider(criteria, true);
                mLocationManager.requestLocationUpdates(mBestProvider, UPDATE_TIME_INTERVAL, UPDATE_DISTANCE_INTERVAL, mLocationUpdateListener);
                mGoogleMap.setLocationSource(mLocationUpdateListener);
            }
        }

        /**
         * Detaches the map's source before removing updates; the listener object and its best fix
         * are kept for the next start.
         */
        public void stopLocationUpdates() {
            if (mLocationManager != null) {
                mGoogleMap.setLocationSource(null);
                mLocationManager.removeUpdates(mLocationUpdateListener);
            }
        }

        private boolean gpsEnabled(Context activity) {
            return LocationHelper.getLocationProviderByPriority(activity) != null;
        }

        public boolean isLocationEnabled() {
            return mLocationManager != null;
        }

        /**
         * Sets up lazily, then reports current when a best fix exists. Otherwise it asks for the
         * last known fix from the best provider, then from the network provider, and reports last
         * known or unknown.
         */
        public int getLocationSource(Context context) {
            if (mLocationManager == null) {
                setupLocationListener(context);
            }

            if (mLocationUpdateListener != null && mLocationUpdateListener.mCurrentBestLocation != null) {
                return SOURCE_CURRENT_LOCATION;
            }

            Location location = mLocationManager.getLastKnownLocation(mBestProvider);

            if (location == null) {
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (location != null) {
                return SOURCE_LAST_KNOWN_LOCATION;
            } else {
                return SOURCE_UNKNOWN_LOCATION;
            }
        }

        /**
         * Converts getCurrentLocation's result, returning null when no fix exists at all.
         */
        public LatLng getLocationAsLatLng(Context context) {
            Location location = getCurrentLocation(context);

            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                return new LatLng(lat, lng);
            }

            return null;
        }

        /**
         * Same order of sources as getLocationSource, but returns the fix itself: best fix, then
         * the best provider's last known, then the network provider's.
         */
        public Location getCurrentLocation(Context context) {
            if (mLocationManager == null) {
                setupLocationListener(context);
            }

            if (mLocationUpdateListener != null && mLocationUpdateListener.mCurrentBestLocation != null) {
                return mLocationUpdateListener.mCurrentBestLocation;
            }

            Location location = mLocationManager.getLastKnownLocation(mBestProvider);
            if (location == null) {
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        }

        /**
         * Zoom controls are turned off, and the map animates over 1000 ms to zoom 15 at the best
         * fix or the last known one. With no fix at all the callback is never invoked, so callers
         * waiting on it get nothing.
         */
        public void navigateToUserLocation(Context context, GoogleMap.CancelableCallback callback) {
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            if (mLocationManager == null) {
                setupLocationListener(context);
            }

            if (mLocationUpdateListener != null && mLocationUpdateListener.mCurrentBestLocation != null) {

                Location currentLongLat = mLocationUpdateListener.mCurrentBestLocation;
                MapHelper.toLocation(mGoogleMap, currentLongLat, 1000, 15, callback);
            } else {

                if(mLocationManager != null && mBestProvider != null) {
                    Location location = mLocationManager.getLastKnownLocation(mBestProvider);
                    if (location == null) {
                        location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    if (location != null) {

                        if(Global.zoomFlag)

                            MapHelper.toLocation(mGoogleMap, location, 1000, 15, callback);
                        else
                            MapHelper.toLocation(mGoogleMap, location, 1000, 15, callback);
                    }
                }
            }
        }

        /**
         * Navigates with no callback, as the location buttons do.
         */
        public void navigateToUserLocation(Context context) {
            navigateToUserLocation(context, null);
        }

    }

}
