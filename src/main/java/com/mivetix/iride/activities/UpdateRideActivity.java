/*
 * Lets the user edit an existing ride's pickup time and, for rides with an airline, its flight
 * time, airline, flight number and terminal, then sends the change to the reservation service. The
 * static show() packs the ride's values into intent extras and stores the result callback, and
 * onCreate parses them back into Date fields and a UniversalModel and wires each control. Time and
 * date picker fragments rewrite mPickupTime or mFlightTime and refresh the model's string copy,
 * while typing an airline starts server searches whose newest answer fills an auto-complete list.
 * The update button validates the form and sends the request; on success the model and the server
 * response go to the stored callback before the activity closes.
 */
package com.mivetix.iride.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.UniversalModel;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.model.Ride;
import com.mivetix.iride.res.IRideResources;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.http.HttpClientProvider;
import com.mivetix.iride.services.http.HttpRequestContainer;
import com.mivetix.iride.services.http.InternalJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateRideActivity extends SherlockFragmentActivity {

    /**
     * TAG also prefixes the two private extra names below, so they cannot clash with the public
     * KEY_ extras that share the same intent.
     */
    private static final String TAG = "UpdateRideActivity"; 

    /**
     * Extra names such as "UpdateRideActivity.FROM_AIRPORT", used only to pass values from show()
     * to onCreate().
     */
    private static final String FROM_AIRPORT = TAG + ".FROM_AIRPORT";
    private static final String CONFIRMATION_NUMBER = TAG + ".CONFIRMATION_NUMBER";

    /**
     * Display formats: a 12-hour time with an AM/PM marker for the time labels, and a date alone
     * for the date labels.
     */
    private static final SimpleDateFormat SIMPLE_ONLY_TIME_FORMAT = new SimpleDateFormat("hh:mm a");
    private static final SimpleDateFormat SIMPLE_ONLY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Wire format for both times: it parses the extras in onCreate and formats what goes into the
     * model and the update request, e.g. 2:05 PM becomes "14:05:00" in the time part.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Upper bound on airline suggestions taken from one search response; later entries are
     * dropped.
     */
    private static final int MAX_RESULTS = 8;

    /**
     * These keys serve both as intent extra names and as keys into mRideModel, so whoever receives
     * the model in UpdateCallback can read it with the same constants.
     */
    public static final String KEY_PICKUP_TIME = "pickup_time";
    public static final String KEY_FLIGHT_TIME = "flight_time";
    public static final String KEY_AIRLINE = "airline";
    public static final String KEY_FLIGHT_NUMBER = "flight_number";
    public static final String KEY_TERMINAL = "terminal";

    /**
     * onCreate walks this array to copy each extra into mRideModel for airport rides.
     */
    private static final String[] KEYS = new String[] {
        KEY_PICKUP_TIME, KEY_FLIGHT_TIME, KEY_AIRLINE, KEY_FLIGHT_NUMBER, KEY_TERMINAL
    };

    private Context mContext;
    /**
     * Set by show() when the ride's airline is non-empty; it selects the full airport form or the
     * pickup-only form.
     */
    private boolean mFromAirport;
    /**
     * The Date fields are what the pickers edit; after each change updatePickupTimeValue or
     * updateFlightTimeValue mirrors them into the model as strings.
     */
    private Date mPickupTime;
    private Date mFlightTime;
    /**
     * Holds an airline only while the input text matches a confirmed value; runSearchTask sets it
     * to null once the text differs, and updateEvent refuses to send while it is null.
     */
    private String mAirline; 
    private String mConfirmationNumber;
    /**
     * String values keyed by the KEY_ constants, kept current by the watchers and pickers and
     * handed to UpdateCallback after a successful update.
     */
    private UniversalModel mRideModel;

    /**
     * Static so show(), which runs before this activity instance exists, can pass the callback
     * across; mTransportationCallback reads it on success.
     */
    private static UpdateCallback mUpdateCallback;

    /**
     * Adapter with no items, installed after a suggestion is picked so the field stops offering
     * the old list.
     */
    private static DropDownAdapter mEmptyAdapter;

    private LayoutInflater mLayoutInflater;

    /**
     * The newest airline search; responses belonging to any other SearchTask are ignored by an
     * identity check.
     */
    private SearchTask mCurrentTask;
    private AutoCompleteTextView mAirlineInput;
    private TextView mPickupTimeLabel, mPickupDateLabel, mFlightTimeLabel, mFlightDateLabel;

    private DatePickerFragment mDatePicker;
    private TimePickerFragment mTimePicker;

    /**
     * Receives the edited model and the server's JSON reply after a successful update, just before
     * the activity finishes.
     */
    public interface UpdateCallback {
        void onUpdateChanged(UniversalModel updatedRide, JSONObject response);
    }

    /**
     * Pickup time and confirmation number are always copied; the airport extras are added only
     * when the airline is non-empty, and FROM_AIRPORT records which case applied. The callback is
     * stored statically before the activity is started.
     */
    public static void show(Context context, Ride model, UpdateCallback callback) {
        Intent intent = new Intent(context, UpdateRideActivity.class); 
        intent.putExtra(KEY_PICKUP_TIME, model.getPickupTime());
        intent.putExtra(CONFIRMATION_NUMBER, model.getConfirmationNumber());

        if (model.getAirline().length() != 0) {
            intent.putExtra(FROM_AIRPORT, true);
            intent.putExtra(KEY_FLIGHT_TIME, model.getFlightTime());
            intent.putExtra(KEY_AIRLINE, model.getAirline());
            intent.putExtra(KEY_FLIGHT_NUMBER, model.getFlightNumber());
            intent.putExtra(KEY_TERMINAL, model.getTerminal());
        } else {
            intent.putExtra(FROM_AIRPORT, false);
        }
        
        mUpdateCallback = callback;
        context.startActivity(intent);
    }

    /**
     * Copies the array into a new list of the same size, in order; an empty array yields an empty
     * list.
     */
    private static ArrayList<String> toArrayList(String[] items) {
        ArrayList<String> list = new ArrayList<String>(items.length);
        for (String item: items) {
            list.add(item);
        }

        return list;
    }

    private String formatTime(SimpleDateFormat format, Date d) {
        return format.format(d);
    }

    /**
     * For airport rides the airline must be confirmed (non-null) and then the flight number
     * non-empty; either failure shows an alert and sends nothing. When checks pass, a progress
     * dialog is shown, both Dates are formatted with SIMPLE_DATE_FORMAT, the model is refreshed
     * and the request goes out with mTransportationCallback, which dismisses the progress dialog.
     */
    private void updateEvent() {
        if (mFromAirport) {
            if (mAirline == null) {
                FormHelper.alert(mContext, "Attention", 
                        "Need to change airline");
            } else {
                // Read from the model rather than the field: the flight number watcher copies
                // every edit there, and onCreate seeded it from the extras.
                String fn = (String) mRideModel.get(KEY_FLIGHT_NUMBER);
                if (fn.length() == 0) {
                    FormHelper.alert(mContext, "Attention", 
                            "Need to fill 'Flight number' field");
                } else {
                    ProgressService.showProgress(mContext, mContext.getString(R.string.please_wait));
                    String pickupTime = SIMPLE_DATE_FORMAT.format(mPickupTime);
                    String flightTime = SIMPLE_DATE_FORMAT.format(mFlightTime);
                    String terminal = (String) mRideModel.get(KEY_TERMINAL);

                    mRideModel.set(KEY_PICKUP_TIME, pickupTime);
                    mRideModel.set(KEY_AIRLINE, mAirline);
                    mRideModel.set(KEY_FLIGHT_NUMBER, fn);
                    mRideModel.set(KEY_TERMINAL, terminal);
                    mRideModel.set(KEY_FLIGHT_TIME, flightTime);
                    TransportationJsonClientUsage.updateReservation(mContext, mConfirmationNumber, 
                            pickupTime, mAirline, fn, flightTime, terminal, mTransportationCallback);
                }
            }
        } else {
            // Rides without an airline send only the confirmation number and the new pickup time.
            ProgressService.showProgress(mContext, mContext.getString(R.string.please_wait));
            String pickupTime = SIMPLE_DATE_FORMAT.format(mPickupTime);
            mRideModel.set(KEY_PICKUP_TIME, pickupTime);
            TransportationJsonClientUsage.updateReservation(mContext, mConfirmationNumber, 
                    pickupTime, mTransportationCallback);
        }
    }

    private void backEvent() {
        finish(); 
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutInflater = LayoutInflater.from(this);

        // The header is inflated without a parent and later handed to setFormHeader for the action
        // bar.
        View header = mLayoutInflater.inflate(R.layout.back_header, null);
        ImageButton backBtn = (ImageButton) header.findViewById(R.id.btn_list);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backEvent();
            }
        });

        setContentView(R.layout.activity_update_ride);
        mContext = this;

        // Built here because the adapter needs a Context; it is reused whenever a suggestion is
        // chosen.
        mEmptyAdapter = new DropDownAdapter(this, new String[0]);

        Button btn = (Button) findViewById(R.id.button_update);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateEvent();
            }
        });

        // Extras must come from show(): the pickup time, and the flight time for airport rides,
        // must parse with SIMPLE_DATE_FORMAT, or the activity fails with a RuntimeException
        // wrapping the parse error.
        Bundle bundle = getIntent().getExtras();
        mFromAirport = bundle.getBoolean(FROM_AIRPORT);
        mConfirmationNumber = bundle.getString(CONFIRMATION_NUMBER);

        String pickupTime = bundle.getString(KEY_PICKUP_TIME); 
        try {
            mPickupTime = SIMPLE_DATE_FORMAT.parse(pickupTime);
            if (mFromAirport) {
                String flightTime = bundle.getString(KEY_FLIGHT_TIME);
                mFlightTime = SIMPLE_DATE_FORMAT.parse(flightTime);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        mPickupTimeLabel = (TextView) findViewById(R.id.pickup_time_label);
        mPickupTimeLabel.setText(formatTime(SIMPLE_ONLY_TIME_FORMAT, mPickupTime));

        View parent = findViewById(R.id.edit_pickup_time_control);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pickers are created lazily and shared between the pickup and flight
                // controls; the mode passed to showDialog selects which Date the dialog edits.
                if (mTimePicker == null) {
                    mTimePicker = new TimePickerFragment();
                }

                mTimePicker.showDialog(TimePickerFragment.EDIT_PICKUP_TIME);
            }
        });

        mPickupDateLabel = (TextView) findViewById(R.id.pickup_date_label);
        mPickupDateLabel.setText(formatTime(SIMPLE_ONLY_DATE_FORMAT, mPickupTime));

        parent = findViewById(R.id.edit_pickup_date_control);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDatePicker == null) {
                    mDatePicker = new DatePickerFragment();
                }

                mDatePicker.showDialog(DatePickerFragment.EDIT_PICKUP_DATE);
            }
        });

        // For airport rides all five extras are copied into the model as strings; otherwise only
        // the pickup time is stored, in the else branch below.
        mRideModel = new UniversalModel();

        LinearLayout airportContent = (LinearLayout) findViewById(R.id.airport_content);
        if (mFromAirport) {
            for (String key: KEYS) {
                mRideModel.set(key, bundle.getString(key));
            }

            airportContent.setVisibility(View.VISIBLE);

            mFlightTimeLabel = (TextView) findViewById(R.id.flight_time_label);
            mFlightTimeLabel.setText(formatTime(SIMPLE_ONLY_TIME_FORMAT, mFlightTime));

            parent = findViewById(R.id.edit_flight_time_control);
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTimePicker == null) {
                        mTimePicker = new TimePickerFragment();
                    }

                    mTimePicker.showDialog(TimePickerFragment.EDIT_FLIGHT_TIME);
                }
            });

            mFlightDateLabel = (TextView) findViewById(R.id.flight_date_label);
            mFlightDateLabel.setText(formatTime(SIMPLE_ONLY_DATE_FORMAT, mFlightTime));

            parent = findViewById(R.id.edit_flight_date_control);
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDatePicker == null) {
                        mDatePicker = new DatePickerFragment();
                    }

                    mDatePicker.showDialog(DatePickerFragment.EDIT_FLIGHT_DATE);
                }
            });

            // The airline starts out confirmed with the value from the extras, so leaving the text
            // unchanged passes the check in updateEvent. The text is set before the watcher is
            // added, so seeding it starts no search.
            mAirline = bundle.getString(KEY_AIRLINE);
            mAirlineInput = (AutoCompleteTextView) findViewById(R.id.airline_input);
            mAirlineInput.setText(mAirline);
            // beforeTextChanged drops the current task so an answer still in flight is ignored;
            // afterTextChanged then either starts a new search or reconfirms the airline.
            mAirlineInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // do nothing;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    mCurrentTask = null;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    runSearchTask(s);
                }
            });

            // Clicking the field reruns the search for the current text, which brings the
            // suggestion list back.
            mAirlineInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editable text = mAirlineInput.getText();
                    runSearchTask(text);
                }
            });

            EditText flightNumberInput = (EditText) findViewById(R.id.flight_number_input);
            flightNumberInput.setText(bundle.getString(KEY_FLIGHT_NUMBER));  

            // This watcher and the terminal watcher below copy each edit into the model, where
            // updateEvent reads the values.
            flightNumberInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // do nothing;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // do nothing;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String fn = s.toString();
                    mRideModel.set(KEY_FLIGHT_NUMBER, fn);
                }
            }); 

            EditText terminalInput = (EditText) findViewById(R.id.terminal_input);
            terminalInput.setText(bundle.getString(KEY_TERMINAL));

            terminalInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // do nothing;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // do nothing;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String terminal = s.toString();
                    mRideModel.set(KEY_TERMINAL, terminal);
                }
            }); 
        } else {
            // Stores the raw extra string, which is already in SIMPLE_DATE_FORMAT since it parsed
            // above.
            mRideModel.set(KEY_PICKUP_TIME, pickupTime);
            airportContent.setVisibility(View.GONE);
        }

        // Fonts are applied after every view exists, covering the whole decor view tree.
        FormHelper.setFormHeader(getSupportActionBar(), header);
        Utils.setFontForAllView((ViewGroup) getWindow().getDecorView());
    }

    /**
     * One airline search request; comparing itself with mCurrentTask decides whether its result is
     * still wanted.
     */
    private class SearchTask {

        /**
         * JSON field read from each element of the response array to form a suggestion.
         */
        private static final String NAME = "Name";

        private String mQuery;

        public SearchTask(String query) {
            mQuery = query;
        }

        public RequestAction runTask(final Context context) {
            HttpRequestContainer container = new HttpRequestContainer() {
                @Override
                public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper client) {
                    // The query is passed through Utils.encode before it is placed in the
                    // SearchQuery parameter.
                    String encoded = Utils.encode(mQuery);
                    return client.get(String.format(
                            IRideResources.getServerURL(context) + "airline?SearchQuery=%s", encoded), new InternalJsonResponseHandler() {

                        /** {@inheritDoc} */
                        @Override
                        public void onSuccess(JSONArray response) {
                            // Only the newest task may touch the UI, and clearing mCurrentTask
                            // makes any repeat callback a no-op. Typing "De" then "Del" starts two
                            // tasks; if the "De" answer arrives last, mCurrentTask is the "Del"
                            // task and the stale list is discarded.
                            if (mCurrentTask == SearchTask.this) {
                                mCurrentTask = null;
                                try {
                                    // With 12 results counter becomes 8 and only the first 8 names
                                    // are taken; fewer results are used as they are.
                                    int counter = response.length();
                                    if (counter > MAX_RESULTS) {
                                        counter = MAX_RESULTS;
                                    }
                                    String[] items = new String[counter];
                                    for (int i = 0; i < counter; ++i) {
                                        JSONObject o = response.getJSONObject(i);
                                        items[i] = o.getString(NAME);
                                    }

                                    DropDownAdapter adapter = new DropDownAdapter(mContext, items);
                                    mAirlineInput.setAdapter(adapter);
                                    // An empty result still replaces the adapter, clearing old
                                    // suggestions, but the drop-down opens only when there is at
                                    // least one name.
                                    if (counter != 0) {
                                        mAirlineInput.showDropDown();
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }
                    }.toAsyncHandler());
                }};

                return HttpClientProvider.sendHttpRequest(container);
        }
    }

    /**
     * Text equal to the confirmed airline stores it in the model and starts no search; any other
     * text unconfirms the airline. Empty text cancels the current task without a request. After a
     * suggestion "X" is picked, setText fires this with "X", which matches mAirline, so no new
     * search runs.
     */
    public void runSearchTask(Editable s) {
        String text = s.toString();
        if (mAirline != null) {
            if (text.equals(mAirline)) {
                mRideModel.set(KEY_AIRLINE, mAirline);
                return;
            } else {
                mAirline = null;
            }
        }
        if (text.length() == 0) {
            mCurrentTask = null;
        } else {
            mCurrentTask = new SearchTask(text);
            mCurrentTask.runTask(mContext);
        }
    }

    /**
     * mMode must be set through showDialog before the dialog is built, because onCreateDialog,
     * getDate and the checks all read it to pick the Date being edited.
     */
    @SuppressLint("ValidFragment") private class TimePickerFragment extends DialogFragment 
        implements TimePickerDialog.OnTimeSetListener {

            private static final String TAG = "TIME_PICKER";

            public static final int EDIT_PICKUP_TIME = 1;
            public static final int EDIT_FLIGHT_TIME = 2;

            // Minimum minutes ahead of now for a time picked on today's date
            private static final int TIME_LIMIT = 30;

            /**
             * EDIT_PICKUP_TIME or EDIT_FLIGHT_TIME; any other value leaves the Calendars in this
             * class at the current time.
             */
            private int mMode;

            /**
             * Last accepted hour and minute: onTimeChanged falls back to them when a new time is
             * rejected, and onTimeSet builds the result from them.
             */
            private int mHour, mMinute;

            private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("hh:mm a");

            public TimePickerFragment() {
                // do nothing;
            }

            public void showDialog(int mode) {
                mMode = mode;
                show(getSupportFragmentManager(), TAG);
            }

            /**
             * Keeps the date and seconds of the edited Date and replaces only the hour and minute;
             * hour 14 with minute 5 gives 2:05 PM on the same day.
             */
            private Date getDate(int hour, int minute) {
                Calendar c = Calendar.getInstance();
                switch (mMode) {
                    case EDIT_PICKUP_TIME:
                        c.setTime(mPickupTime);
                        break;
                    case EDIT_FLIGHT_TIME:
                        c.setTime(mFlightTime);
                        break;
                }
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);

                return c.getTime();
            }

            /**
             * True when the edited Date's year, month and day all equal today's, compared field by
             * field; only then does the time limit apply.
             */
            private boolean isSetCurrentDate() {
                Calendar c = Calendar.getInstance();
                Calendar c1 = Calendar.getInstance();
                switch (mMode) {
                    case EDIT_PICKUP_TIME:
                        c1.setTime(mPickupTime);
                        break;
                    case EDIT_FLIGHT_TIME:
                        c1.setTime(mFlightTime);
                        break;
                }

                int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH};
                for (int i = 0; i < fields.length; ++i) {
                    if (c.get(fields[i]) != c1.get(fields[i])) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * On today's date the picked time must not be earlier than now plus TIME_LIMIT
             * minutes: at 13:45 the bound is 14:15, so 14:10 is rejected and 14:15 accepted. On
             * any other date every time passes.
             */
            private boolean checkTimeIsValid(int hour, int minute) {
                if (isSetCurrentDate()) {
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.MINUTE, TIME_LIMIT);

                    int countHour = c.get(Calendar.HOUR_OF_DAY);
                    int countMinute = c.get(Calendar.MINUTE);

                    if (hour <  countHour || hour == countHour && minute < countMinute) {
                        return false;
                    }
                }

                return true;
            }

            /** {@inheritDoc} */
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // The dialog starts from the hour and minute of the Date being edited.
                Calendar c = Calendar.getInstance();
                switch (mMode) {
                    case EDIT_PICKUP_TIME:
                        c.setTime(mPickupTime);
                        break;
                    case EDIT_FLIGHT_TIME:
                        c.setTime(mFlightTime);
                        break;
                }

                mHour = c.get(Calendar.HOUR_OF_DAY);
                mMinute = c.get(Calendar.MINUTE);

                // The false argument asks for a 12-hour picker; the override reverts any spin to a
                // rejected time back to the last accepted one.
                TimePickerDialog tpd = new TimePickerDialog(getActivity(), this, mHour, 
                        mMinute, false) {

                    /** {@inheritDoc} */
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        if (checkTimeIsValid(hourOfDay, minute)) {
                            mHour = hourOfDay;
                            mMinute = minute;
                        } else {
                            updateTime(mHour, mMinute);
                        }
                    }
                };

                // Where this listener replaces the dialog's own Set handler it stores the value
                // through onTimeSet; where the dialog's show() keeps its own, that calls onTimeSet.
                tpd.setButton(AlertDialog.BUTTON_POSITIVE, "Set", 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onTimeSet(null, mHour, mMinute);
                    }
                });


                // Cancel only dismisses, leaving mPickupTime and mFlightTime unchanged.
                tpd.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The title shows the time as it was before editing, in hh:mm a form.
                switch (mMode) {
                    case EDIT_PICKUP_TIME:
                        tpd.setTitle(formatTime(mTimeFormat, mPickupTime));
                        break;
                    case EDIT_FLIGHT_TIME:
                        tpd.setTitle(formatTime(mTimeFormat, mFlightTime));
                        break;
                }

                // If the stored time already fails the limit, the picker opens at now plus
                // TIME_LIMIT minutes.
                if (!checkTimeIsValid(mHour, mMinute)) {
                    Calendar c1 = Calendar.getInstance();
                    c1.add(Calendar.MINUTE, TIME_LIMIT);
                    tpd.updateTime(c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE));
                }
                return tpd; 
            }

            /** {@inheritDoc} */
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Builds the result from the tracked mHour and mMinute rather than the arguments,
                // so the custom Set button and the dialog's own call give the same value; the
                // label, the Date field and the model string are then updated together.
                Date d = getDate(mHour, mMinute);
                switch (mMode) {
                    case EDIT_PICKUP_TIME:
                        mPickupTimeLabel.setText(SIMPLE_ONLY_TIME_FORMAT.format(d));
                        mPickupTime = d;
                        updatePickupTimeValue();
                        break;
                    case EDIT_FLIGHT_TIME:
                        mFlightTimeLabel.setText(SIMPLE_ONLY_TIME_FORMAT.format(d));
                        mFlightTime = d;
                        updateFlightTimeValue();
                        break;
                }
            }
        }

    /**
     * Works like the time picker: showDialog sets the mode, and the Set button writes the chosen
     * date into the matching Date field.
     */
    @SuppressLint("ValidFragment") public class DatePickerFragment extends DialogFragment 
        implements DatePickerDialog.OnDateSetListener {

            private static final String TAG = "DATE_PICKER";

            public static final int EDIT_PICKUP_DATE = 1;
            public static final int EDIT_FLIGHT_DATE = 2;

            private int mMode;

            /**
             * Last accepted date; the month is zero-based, as in Calendar.
             */
            private int mYear, mMonth, mDay;

            private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MMM yyyy");

            public DatePickerFragment() {

            }

            public void showDialog(int mode) {
                mMode = mode;
                show(getSupportFragmentManager(), TAG);
            }

            /**
             * Keeps the time of day of the edited Date and replaces year, month and day.
             */
            private Date getDate(int year, int month, int day) {
                Calendar c = Calendar.getInstance();
                switch (mMode) {
                    case EDIT_PICKUP_DATE:
                        c.setTime(mPickupTime);
                        break;
                    case EDIT_FLIGHT_DATE:
                        c.setTime(mFlightTime);
                        break;
                }
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH, day);

                return c.getTime();
            }

            private Date getCurrentDate() {
                Calendar c = Calendar.getInstance();
                return c.getTime();
            }

            /**
             * A date is valid only when the resulting date and time fall strictly after now.
             * Because the time of day is kept, today depends on it: with a stored 09:00 and the
             * clock at 10:00, picking today gives 09:00 today, which is before now and is
             * rejected.
             */
            private boolean checkDateIsValid(int year, int month, int day) {
                Date d = getDate(year, month, day);
                if (getCurrentDate().before(d)) {
                    return true;
                }
                return false;
            }

            /** {@inheritDoc} */
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                Calendar c = Calendar.getInstance();
                switch (mMode) {
                    case EDIT_PICKUP_DATE:
                        c.setTime(mPickupTime);
                        break;
                    case EDIT_FLIGHT_DATE:
                        c.setTime(mFlightTime);
                        break;
                }
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);

                // The override reverts the picker to the last accepted date whenever a change
                // fails checkDateIsValid.
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), 
                        this, mYear, mMonth, mDay) {
                    /** {@inheritDoc} */
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth) {
                        if (checkDateIsValid(year, monthOfYear, dayOfMonth)) {
                            mYear = year;
                            mMonth = monthOfYear;
                            mDay = dayOfMonth;
                        } else {
                            updateDate(mYear, mMonth, mDay);
                        }
                    }
                };
                // All saving happens here, since onDateSet is empty: the tracked date becomes the
                // new Date and both the label and the model string follow it.
                dpd.setButton(AlertDialog.BUTTON_POSITIVE, "Set", 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Date d = getDate(mYear, mMonth, mDay);
                        switch (mMode) {
                            case EDIT_PICKUP_DATE:
                                mPickupDateLabel.setText(SIMPLE_ONLY_DATE_FORMAT.format(d));
                                mPickupTime = d;
                                updatePickupTimeValue();
                                // Update Pickup time
                                break;
                            case EDIT_FLIGHT_DATE:
                                mFlightDateLabel.setText(SIMPLE_ONLY_DATE_FORMAT.format(d));
                                mFlightTime = d;
                                // Update Flight date
                                updateFlightTimeValue();
                                break;
                        }
                    }
                });

                // Cancel only dismisses, leaving both Date fields as they were.
                dpd.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The title shows the date as it was before editing, in "dd MMM yyyy" form.
                switch (mMode) {
                    case EDIT_PICKUP_DATE:
                        dpd.setTitle(formatTime(mDateFormat, mPickupTime));
                        break;
                    case EDIT_FLIGHT_DATE:
                        dpd.setTitle(formatTime(mDateFormat, mFlightTime));
                        break;
                }

                return dpd; 
            }

            /** {@inheritDoc} */
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            }
        }

    /**
     * Both helpers mirror a Date field into the model as a SIMPLE_DATE_FORMAT string, so the model
     * matches what updateEvent would send.
     */
    private void updatePickupTimeValue() {
        String str = SIMPLE_DATE_FORMAT.format(mPickupTime);
        mRideModel.set(KEY_PICKUP_TIME, str);
    }

    private void updateFlightTimeValue() {
        String str = SIMPLE_DATE_FORMAT.format(mFlightTime);
        mRideModel.set(KEY_FLIGHT_TIME, str);
    }

    /**
     * Shared reply handler for both updateReservation calls; each path dismisses the progress
     * dialog that updateEvent showed.
     */
    private TransportationJsonResponseHandler.TransportationCallback mTransportationCallback = new TransportationJsonResponseHandler.TransportationCallback() {

        @Override
        public void onSuccess(final JSONObject data) {
            ProgressService.dismissProgress("UpdateRide1");
            // The update callback and finish() run from the Runnable given to the success alert,
            // and the model passed on holds the values updateEvent just stored.
            FormHelper.alert(mContext, "Success", "Ride has been updated", new Runnable() {

                @Override
                public void run() {
                    if (mUpdateCallback != null) {
                        Console.wtf(TAG, "Update success callback success");
                        mUpdateCallback.onUpdateChanged(mRideModel, data);
                    } else {
                        Console.wtf(TAG, "Update success callback fail");
                    }
                    finish();
                }
            });
        }

        @Override
        public void onFailure(String message) {
            // On failure the server's message is shown and the activity stays open, so the user
            // can change values and try again.
            ProgressService.dismissProgress("UpdateRide2");
            FormHelper.alert(mContext, message);
        }
    };

    /**
     * Builds drop_down_item rows; clicking a row confirms that airline as the chosen one.
     */
    private class DropDownAdapter extends ArrayAdapter<String> {

        private String[] mItems;

        public DropDownAdapter(Context context, String[] items) {
            super(context, 0, toArrayList(items));
            mItems = items;
        }

        /** {@inheritDoc} */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = mLayoutInflater.inflate(R.layout.drop_down_item, null);
            TextView tv = (TextView) v.findViewById(R.id.text_view);
            // Items are read from the adapter's list, which the text field's filter shrinks as the
            // user types; each row is inflated fresh with its own click listener, so rows are not
            // reused.
            final String airline = getItem(position);
            tv.setText(airline);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // mAirline must be set before setText: the text change reaches runSearchTask,
                    // which then finds a match and stores it in the model instead of searching
                    // again. The empty adapter then keeps the old suggestions from reappearing.
                    mAirline = airline;
                    mAirlineInput.setText(airline);
                    mAirlineInput.setSelection(airline.length());
                    mAirlineInput.setAdapter(mEmptyAdapter);
                    mAirlineInput.dismissDropDown();
                }
            });

            return v;
        }
    }

}
