/*
 * Lets the rider pick an address, either from a geocoder search limited to a box around a starting
 * point or from the account's frequent addresses. onCreate reads the mode and the search center
 * from the intent, seeds the result list with the address already held in ConsumerSession, wires
 * the search triggers and starts the frequent-address request. Search results and frequent
 * addresses fill two separate views. A tap on either goes through choose, which writes the pick
 * into ConsumerSession (for pickups also into Global and NewRideFragment) and finishes. A
 * current-ride destination is held in mDestinationRequest and posted on the event bus from
 * onDestroy.
 */
package com.mivetix.iride.activities;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.mivetix.iride.R;
import com.mivetix.iride.events.GlobalEventBus;
import com.mivetix.iride.events.MainThreadEventBus;
import com.mivetix.iride.events.ottoevents.SetDestinationRequest;
import com.mivetix.iride.fragments.NewRideFragment;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.map.GeocoderWrapper;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Address search over the server's geocoder, with the account's frequent addresses below. The
 * chosen address becomes the pickup (handed to NewRideFragment, RESULT_OK for ride later), or with
 * the extra "destination" the drop-off: for the current ride ("currentride") it goes to the ride
 * screen as a SetDestinationRequest, otherwise returned as RESULT_OK in
 * ConsumerSession.mDestinationLocation.
 */
public class AddressActivity extends SherlockActivity {

    /** Searches are limited to this many results, within this many degrees around the user. */
    private static final int MAX_RESULTS = 10;
    /**
     * The search box reaches SEARCH_SPAN on each side of the center, so around latitude 40.0,
     * longitude -74.0 it runs from 39.0 to 41.0 and from -75.0 to -73.0.
     */
    private static final double SEARCH_SPAN = 1.0;

    /**
     * True when picking the drop-off; it decides the title, which session field seeds the list and
     * what choose writes.
     */
    private boolean mDestination;
    private boolean mCurrentRide;
    /**
     * Stays null except when a destination is chosen for the current ride; onDestroy posts it only
     * if it is set.
     */
    private SetDestinationRequest mDestinationRequest;
    /**
     * Search center; when the caller passes no coordinates, onCreate falls back to MapHelper's
     * defaults.
     */
    private double mLatitude;
    private double mLongitude;
    private EditText mSearchText;
    /**
     * Kept in the same order as mAdapter's strings, because a list tap uses the row position to
     * index this list.
     */
    private final List<Address> mAddresses = new ArrayList<Address>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        Intent intent = getIntent();
        mDestination = intent.getBooleanExtra("destination", false);
        mCurrentRide = intent.getBooleanExtra("currentride", false);
        // DestinationActivity sends these only when a pickup exists, so the defaults cover the
        // case with no pickup.
        mLatitude = intent.getDoubleExtra("latitude", MapHelper.DEFAULT_LATITUDE);
        mLongitude = intent.getDoubleExtra("longitude", MapHelper.DEFAULT_LONGITUDE);

        ((TextView) findViewById(R.id.textTitle)).setText(mDestination ? R.string.destination_address : R.string.pickup_address);

        mAdapter = new ArrayAdapter<String>(this, R.layout.address_search_item, R.id.tv_item);
        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(mAddresses.get(position));
            }
        });
        // The current pickup is offered first, so ride later can keep it.
        Address current = mDestination ? ConsumerSession.mDestinationLocation : ConsumerSession.getmPickupLocation();
        // In destination mode the current drop-off is shown instead; with nothing held, the list
        // stays empty until a search.
        if (current != null) {
            showAddresses(java.util.Collections.singletonList(current));
        }

        mSearchText = (EditText) findViewById(R.id.search_text);
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        loadFrequentAddresses();
    }

    private void search() {
        String query = FormHelper.textFromEdit(mSearchText);
        // An empty query makes no request and leaves the shown results as they are.
        if (query.length() == 0) {
            return;
        }
        FormHelper.hideKeyboard(this);
        // Results are capped at MAX_RESULTS and limited to the box from the center minus
        // SEARCH_SPAN to the center plus SEARCH_SPAN in both directions.
        GeocoderWrapper.fromLocationName(this, query, MAX_RESULTS, mLatitude - SEARCH_SPAN, mLongitude - SEARCH_SPAN,
                mLatitude + SEARCH_SPAN, mLongitude + SEARCH_SPAN, new GeocoderWrapper.Callback() {
                    @Override
                    public void onReceive(List<Address> addresses) {
                        showAddresses(addresses);
                    }

                    @Override
                    public void onNotFound() {
                        // Clearing the list on no match keeps the results of an earlier search
                        // from being picked.
                        showAddresses(new ArrayList<Address>());
                        FormHelper.showShortToast(AddressActivity.this, R.string.unknown_location);
                    }

                    @Override
                    public void onFailed(String message) {
                        // On failure only the message is shown; the earlier results stay in the
                        // list.
                        FormHelper.alert(AddressActivity.this, message);
                    }
                });
    }

    private void showAddresses(List<Address> addresses) {
        // The Address list and the adapter are rebuilt from the same input in the same order,
        // which keeps list positions in step.
        mAddresses.clear();
        mAddresses.addAll(addresses);
        mAdapter.clear();
        for (Address address : addresses) {
            mAdapter.add(MapHelper.formatAddress(address));
        }
        mAdapter.notifyDataSetChanged();
    }

    /** Frequent addresses arrive as {Address, GoogleLat, GoogleLong, Name} with string coordinates. */
    private void loadFrequentAddresses() {
        TransportationJsonClientUsage.getFrequentAddress(this, new TransportationJsonResponseHandler.TransportationCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                ArrayList<Address> frequent = new ArrayList<Address>();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject item = response.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    Address address = new Address(Locale.US);
                    address.setAddressLine(0, item.optString("Address"));
                    address.setFeatureName(item.optString("Name"));
                    // Coordinates arrive as strings; a missing key parses as "0", giving 0.0.
                    address.setLatitude(Double.parseDouble(item.optString("GoogleLat", "0")));
                    address.setLongitude(Double.parseDouble(item.optString("GoogleLong", "0")));
                    frequent.add(address);
                }
                // The parsed list replaces the one cached in ConsumerSession each time the screen
                // loads.
                ConsumerSession.mFrequentAddresses = frequent;
                showFrequentAddresses(frequent);
            }

            @Override
            public void onFailure(String content) {
                // Without frequent addresses the search alone is offered.
            }
        });
    }

    private void showFrequentAddresses(List<Address> frequent) {
        LinearLayout content = (LinearLayout) findViewById(R.id.frequent_addresses_content);
        // Old rows are removed first, so a repeated load does not stack duplicates.
        content.removeAllViews();
        // Each row's listener captures its own final address, so a tap picks that row's entry.
        for (final Address address : frequent) {
            View row = getLayoutInflater().inflate(R.layout.row_address, content, false);
            ((TextView) row.findViewById(R.id.tvname)).setText(address.getFeatureName());
            ((TextView) row.findViewById(R.id.text_view)).setText(MapHelper.formatAddress(address));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(address);
                }
            });
            content.addView(row);
        }
        // The whole frequent-addresses frame is hidden when the server returned none.
        findViewById(R.id.frequent_addresses_frame).setVisibility(frequent.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void choose(final Address address) {
        // For a drop-off only the session destination is set, plus the pending request when it is
        // for the current ride.
        if (mDestination) {
            ConsumerSession.mDestinationLocation = address;
            if (mCurrentRide) {
                // The ride screen sends it (processSetDestinationRequest) once it is back on the
                // bus, so the request is posted when this screen has gone.
                mDestinationRequest = new SetDestinationRequest(address);
            }
        } else {
            // A searched address replaces any pickup point, and the map keeps it instead of
            // looking the address up again.
            ConsumerSession.setSelectedPickUpPointModel(null);
            // The pickup goes to the session, then to Global with the selected flag raised, then
            // to NewRideFragment.
            ConsumerSession.setmPickupLocation(address, "addressActivity1");
            Global.selectedAddress = address;
            Global.wasAddressSelected = true;
            NewRideFragment.setPickupAddress(address);
        }
        // Every pick ends with RESULT_OK and closes the screen, which leads to onDestroy posting
        // any pending destination request.
        finishWith(RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The request is posted on the global bus, wrapped in MainThreadEventBus, after
        // super.onDestroy has run.
        if (mDestinationRequest != null) {
            new MainThreadEventBus(GlobalEventBus.getInstance()).post(mDestinationRequest);
        }
    }

    /**
     * The result is set before finishing, so the caller's onActivityResult receives it.
     */
    private void finishWith(int result) {
        setResult(result);
        finish();
    }
}
