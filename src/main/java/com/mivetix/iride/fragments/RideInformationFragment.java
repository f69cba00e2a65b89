/*
 * Runs a three-step ride form (date, time, comments), where each step is a separate instance of
 * this fragment chosen by the page index given to create(). Choices go out through the
 * RideInformation delegate. The picked day and time are also kept in the shared calendar
 * ConsumerIDs.mSelectedDate, so separate date and time instances see one value. The date page
 * refreshes the configuration and warns through isPotentialDateBlackout when a picked day falls in
 * a blackout range. The time page clamps the time with checkTimeIsValid and only moves on when
 * isDateBlackout finds no blackout at the exact chosen instant. Call setDelegate before any user
 * input, because most listeners call the delegate without a null check.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.squareup.timessquare.CalendarPickerView;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.RideInformationActivity;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.interfaces.RideInformation;
import com.mivetix.iride.model.BlackoutDateModel;
import com.mivetix.iride.services.providers.ConfigProvider;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;

import org.json.JSONObject;

public class RideInformationFragment extends Fragment {
    Resources system;
    /**
     * Same picker as timePicker; set_timepicker_text_colour reads the picker from this field.
     */
    TimePicker time_picker;
    /**
     * Working calendar for the chosen date and time, taken from ConsumerIDs.mSelectedDate in
     * onCreate. The date page replaces the shared object on each pick, so a time page built
     * earlier can hold an older calendar until it reads the shared one again.
     */
    GregorianCalendar mSelectedDate;
    private static final String PAGE = "page";
    private InformationPage page;
    private RideInformation delegate;
    private CalendarPickerView calendar;
    private TimePicker timePicker;
    private EditText textComments;
    private TextView title;

    /**
     * Shared click handler for the comments Done button; it moves the delegate to its next
     * section.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            delegate.nextSection();
        }
    };

    /**
     * pageNumber is an ordinal of InformationPage, where 0 is DATE, 1 is TIME and 2 is COMMENTS.
     * Any other number makes onCreate throw ArrayIndexOutOfBoundsException.
     */
    public static RideInformationFragment create(int pageNumber) {
        RideInformationFragment pageFragment = new RideInformationFragment();

        Bundle args = new Bundle();
        args.putInt(PAGE, pageNumber);
        pageFragment.setArguments(args);

        return pageFragment;
    }

    /**
     * Scans the shared blackout list for the first range that, stretched to whole days, contains
     * the given instant. It returns that entry, or null when the list is null or empty or nothing
     * matches. An alert is shown only for a matching entry that is in use, but the match is
     * returned either way.
     */
    public static BlackoutDateModel isPotentialDateBlackout(Context context, Date date)
    {
        if(ConsumerIDs.getmBlackoutdates() == null || ConsumerIDs.getmBlackoutdates().size() == 0)
        {
            Console.wtf("RideInfoFragment", "isPotentialDateBlackout1");
            return null;
        }
        Long milli = date.getTime();

        //save a copy of all the blackout dates in another list
        LinkedList<BlackoutDateModel> savedCopy = new LinkedList<BlackoutDateModel>(ConsumerIDs.getmBlackoutdates());
        // Publishing the snapshot as the backup before the scan means that, after any call on a
        // non-empty list, the backup list is non-empty, which is the guard isDateBlackout checks.
        ConsumerIDs.setmBlackoutdatesBackup(savedCopy);

        for(BlackoutDateModel b : ConsumerIDs.getmBlackoutdates()) {
            // Each entry is wrapped in a new model built from it, and the stretching and range
            // test below run on that wrapper.
            BlackoutDateModel blackoutDateModel = new BlackoutDateModel(b);

            //stretch the range to cover whole days
            GregorianCalendar sDate = blackoutDateModel.getStartBlackoutDate();
            GregorianCalendar eDate = blackoutDateModel.getEndBlackoutDate();
            // Only hour and minute are changed, so a range from 10:30 on one day to 14:00 on a
            // later day becomes 00:00 to 23:59 on those days. A pick at 08:00 on the first day
            // then counts as inside.
            sDate.set(Calendar.HOUR_OF_DAY, 0);
            sDate.set(Calendar.MINUTE, 0);
            eDate.set(Calendar.HOUR_OF_DAY, 23);
            eDate.set(Calendar.MINUTE, 59);

            Console.wtf("Blackout","start= " + sDate.getTime().toString());
            Console.wtf("Blackout","end= " + eDate.getTime().toString() );

            blackoutDateModel.setEndBlackoutDate(eDate);
            blackoutDateModel.setStartBlackoutDate(sDate);


            // The loop stops at the first match, so the order of ranges in the list decides which
            // one is reported.
            if(blackoutDateModel.isWithinRange(milli)) {
                Console.wtf("RideInfoFragment", "isPotentialDateBlackout2");
                if(blackoutDateModel.isInUse()) {
                    FormHelper.alert(context, "Potential Blackout", "Potential date blackout in effect. \n\nSome times may not be available. \n\nWe apologize for the inconvenience and look forward to servicing your next ride!");
                }
                return blackoutDateModel;
            }

        } //end for loop

        // Reached only when no range matched. Both the main list and the backup are then set to
        // the same snapshot list object.
        ConsumerIDs.setmBlackoutdates(savedCopy);
        ConsumerIDs.setmBlackoutdatesBackup(savedCopy);


        Console.wtf("RideInfoFragment", "isPotentialDateBlackout3");
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decodes the ordinal stored by create() back into the page kind.
        page = InformationPage.values()[getArguments().getInt(PAGE)];
        // The first instance to be created makes the shared calendar, and later instances reuse
        // it, so the date and time pages start from the same object.
        if(ConsumerIDs.mSelectedDate == null)
        {
            ConsumerIDs.mSelectedDate = new GregorianCalendar();
        }
        mSelectedDate = ConsumerIDs.mSelectedDate;
    }

    /**
     * Checks the exact instant against each blackout range with isWithinRangeS, without the
     * whole-day stretching used by isPotentialDateBlackout. The first match shows its courtesy
     * message in an alert with an empty dismiss action and is returned. The Set Time button treats
     * any non-null result as blocked. It returns null at once when the backup list is null or
     * empty.
     */
    public BlackoutDateModel isDateBlackout(Context context, Date date)
    {
        if(ConsumerIDs.getmBlackoutdatesBackup() == null || ConsumerIDs.getmBlackoutdatesBackup().size() == 0)
        {
            Console.wtf("RideInfoFragment", "isDateBlackout1");
            return null;
        }

        for(BlackoutDateModel blackoutDateModel : ConsumerIDs.getmBlackoutdates())
        {

            if(blackoutDateModel.isWithinRangeS(date.getTime()))
            {
                Console.wtf("RideInfoFragment", "isDateBlackout2");
                FormHelper.alert(context, "Date blackout", blackoutDateModel.getCourtesyMessage(), new Runnable() {
                        @Override
                        public void run() {

                    }
                });
                return blackoutDateModel;
            }
        }
        Console.wtf("RideInfoFragment", "isDateBlackout3");
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each page kind inflates its own layout and wires its own listeners; only the instance's
        // own page is built.
        switch (page) {
            case COMMENTS:
                ViewGroup commentsLayout = (ViewGroup) inflater.inflate(R.layout.fragment_information_comments, container, false);
                textComments = (EditText) commentsLayout.findViewById(R.id.textInstructions);
                textComments.addTextChangedListener(new TextWatcher(){

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Empty text is not forwarded here. Clearing the field sends an empty
                        // comment only when focus leaves, through the focus listener below.
                        if(!editable.toString().equals("")) {
                            delegate.setComments(editable.toString());
                            Console.wtf("RideInfoFragment", "set comments");
                        }

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                });
                textComments.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // On focus loss the full current text, empty or not, is sent to the
                        // delegate.
                        if (!hasFocus) {
                            Console.wtf("RideInfoFragment", "set comments 2");
                            delegate.setComments(textComments.getText().toString());

                        }
                    }
                });
                Button btnDone = (Button) commentsLayout.findViewById(R.id.buttonDone);
                btnDone.setOnClickListener(listener);
                return commentsLayout;
            case DATE:
                ViewGroup dateLayout = (ViewGroup) inflater.inflate(R.layout.fragment_information_date, container, false);

                // Despite its name, this is two years ahead; the calendar offers days from today
                // up to that point.
                Calendar nextYear = Calendar.getInstance();
                nextYear.add(Calendar.YEAR, 2);

                // The starting selection is 30 minutes from now, the same margin checkTimeIsValid
                // applies. At 23:45 this lands on the next day.
                Calendar minDate = Calendar.getInstance();
                minDate.add(Calendar.MINUTE, 30);

                //refresh the config before showing the calendar

                String accountID = ConsumerIDs.getAccountID(getActivity());
                // The config refresh is asynchronous and the calendar is built without waiting for
                // it. Errors from updateIDs are printed, and a failed request is ignored.
                ConfigProvider.obtainConfig(getActivity(),
                        accountID,
                        new ConfigProvider.Callback() {
                            @Override
                            public void onSuccess(JSONObject config) {
                                try {
                                    ConfigProvider.updateIDs(config);


                                } catch (Exception e) {

                                    e.printStackTrace();
                                }

                         }
                          @Override
                        public void onFailure(String responseString) {
                             }

                          }


                );


                calendar = (CalendarPickerView) dateLayout.findViewById(R.id.calendar_view);
                calendar.init(new Date(), nextYear.getTime()).withSelectedDate(minDate.getTime());
                calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
                    @Override
                    public void onDateUnselected(Date date) {
                    }

                    @Override
                    public void onDateSelected(Date date) {

                        // Both branches do the same steps: forward the picked day to the delegate
                        // and build a fresh GregorianCalendar set to it.
                        Calendar selectedDate = Calendar.getInstance();
                        try {
                            selectedDate.setTime(date);
                            delegate.setDate(selectedDate);
                            mSelectedDate = new GregorianCalendar();
                            mSelectedDate.setTime(date);
                            Console.wtf("RideInfoFragment", "Set date else");

                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                            selectedDate.setTime(date);
                            delegate.setDate(selectedDate);
                            mSelectedDate = new GregorianCalendar();
                            mSelectedDate.setTime(date);
                            Console.wtf("RideInfoFragment", "Set date npe");
                        }
                        Console.wtf("Blackout2",mSelectedDate.getTime().toString());

                        // The new calendar is published as the shared one, which is why the time
                        // page re-reads ConsumerIDs.mSelectedDate before using it.
                        ConsumerIDs.mSelectedDate = mSelectedDate;

                        // The result is not used here; the call only matters for its alert and its
                        // updates to the blackout lists.
                        isPotentialDateBlackout(getActivity(), mSelectedDate.getTime());

                    }

                });

                return dateLayout;

            case TIME:
                final ViewGroup timeLayout = (ViewGroup) inflater.inflate(R.layout.fragment_information_time, container, false);
                timePicker = (TimePicker) timeLayout.findViewById(R.id.time_picker);

                // mSelectedDate is never null here, because onCreate fills it from the shared
                // calendar, creating that first if needed.
                Console.wtf("Blackout", mSelectedDate.getTime().toString());
                timePicker
                        .setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

                            @Override
                            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                                // Clamps the picker to the earliest allowed time before the shared
                                // calendar is updated.
                                checkTimeIsValid();


                                Console.wtf("RideInfoFragment", "OnTimeChanged " + hourOfDay + ":" + minute);
                                ConsumerIDs.mSelectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                ConsumerIDs.mSelectedDate.set(Calendar.MINUTE, minute);



                                Console.wtf("Blackout", ConsumerIDs.mSelectedDate.getTime().toString());

                                // Points the field back at the shared calendar, in case the date
                                // page has replaced it.
                                mSelectedDate = ConsumerIDs.mSelectedDate;

                            }
                        });

                time_picker = timePicker;
                set_timepicker_text_colour();
                // Runs once at build time, so the picker and calendar start clamped and the
                // delegate, if already set, gets the starting time.
                checkTimeIsValid();

                Button btnSetTime = (Button) timeLayout.findViewById(R.id.buttonSetTime);
                btnSetTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The date page may have published a new shared calendar since this page
                        // was built; the chosen time is set on that one and checked below.
                        mSelectedDate = ConsumerIDs.mSelectedDate;
                        checkTimeIsValid();


                        if (ConsumerIDs.mSelectedDate != null) {
                            // The form only moves on when the exact chosen instant is outside
                            // every blackout range. Otherwise isDateBlackout has shown its alert
                            // and the page stays.
                            if(isDateBlackout(getActivity(), (ConsumerIDs.mSelectedDate.getTime())) == null) {
                                delegate.setTime(mSelectedDate.get(Calendar.HOUR_OF_DAY),
                                        mSelectedDate.get(Calendar.MINUTE));
                                delegate.nextSection();

                            }
                        }
                    }
                });

                TextView textTimeLabel = (TextView) timeLayout.findViewById(R.id.textTimeLabel);
                // The label must be stored before setDateText runs, because setDateText does
                // nothing while the title is null.
                setTitle(textTimeLabel);

                setDateText();
                return timeLayout;
            default:
                // All three InformationPage values are handled above, so this is reached only if
                // the enum gains a value.
                throw new RuntimeException("Unknown page...");
        }
    }


    /**
     * Set textColor for TimePicker
     */
    private void set_timepicker_text_colour() {
        // The hour, minute and AM/PM wheels sit inside the platform TimePicker layout, so their
        // ids are looked up in the "android" package of the system resources. getIdentifier
        // returns 0 when a name is not found.
        system = Resources.getSystem();
        int hour_numberpicker_id = system.getIdentifier("hour", "id", "android");
        int minute_numberpicker_id = system.getIdentifier("minute", "id", "android");
        int ampm_numberpicker_id = system.getIdentifier("amPm", "id", "android");

        NumberPicker hour_numberpicker = (NumberPicker) time_picker.findViewById(hour_numberpicker_id);
        NumberPicker minute_numberpicker = (NumberPicker) time_picker.findViewById(minute_numberpicker_id);
        NumberPicker ampm_numberpicker = (NumberPicker) time_picker.findViewById(ampm_numberpicker_id);

        // SET NUMBERPICKER TEXT COLOUR
        set_numberpicker_text_colour(hour_numberpicker);
        set_numberpicker_text_colour(minute_numberpicker);
        set_numberpicker_text_colour(ampm_numberpicker);
    }

    /**
     * Update Number Picker
     *
     * @param number_picker
     */
    private void set_numberpicker_text_colour(NumberPicker number_picker) {

        // For each child, the private mSelectorWheelPaint field is read by reflection from the
        // picker's exact runtime class, since getDeclaredField does not search superclasses. The
        // wheel paint and the child text are then given the clock colour. Reflection errors are
        // only logged, and the loop goes on to the next child.
        final int count = number_picker.getChildCount();
        final int color = getResources().getColor(R.color.gt_clock_time_text_color);

        for (int i = 0; i < count; i++) {
            View child = number_picker.getChildAt(i);
            try {
                Field selectorwheelpaintField = number_picker.getClass()
                        .getDeclaredField("mSelectorWheelPaint");
                selectorwheelpaintField.setAccessible(true);
                ((Paint) selectorwheelpaintField.get(number_picker)).setColor(color);
                ((EditText) child).setTextColor(color);
                number_picker.invalidate();
            } catch (NoSuchFieldException e) {
                Console.w("setNumberPickerTextClr", e.getMessage());
            } catch (IllegalAccessException e) {
                Console.w("setNumberPickerTextClr", e.getMessage());
            } catch (IllegalArgumentException e) {
                Console.w("setNumberPickerTextClr", e.getMessage());
            }
        }
    }

    public RideInformation getDelegate() {
        return delegate;
    }

    public void setDelegate(RideInformation delegate) {
        this.delegate = delegate;
    }

    /**
     * Shows the host activity's pickup day under the prompt, as abbreviated weekday, abbreviated
     * month, day of month and year. The host must be a RideInformationActivity, or the cast
     * throws. Nothing happens when the title or the pickup time is null.
     */
    public void setDateText() {
        if (title != null) {
            Calendar cal = ((RideInformationActivity) getActivity()).getPickupTime();
            if (cal != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d yyyy");
                title.setText(getString(R.string.please_select_pickup_time_for) + "\n" + sdf.format(cal.getTime()));
            }
        }
    }

    /**
     * When the host enables the limit, any picker time before now plus 30 minutes is raised to
     * that bound. For example, at 14:45 the bound is 15:15, so 15:00 becomes 15:15 while 16:00 is
     * kept. Only hour and minute are compared, not the day, and at 23:50 the bound wraps to 00:20.
     * The result is always written to mSelectedDate and, if set, sent to the delegate.
     */
    public void checkTimeIsValid() {
        int hour = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();

        boolean isLimitTime = ((RideInformationActivity) getActivity()).isLimitTime();
        if(isLimitTime){
            Calendar minTime = Calendar.getInstance();
            minTime.add(Calendar.MINUTE, 30);
            int minHour = minTime.get(Calendar.HOUR_OF_DAY);
            int minMinute = minTime.get(Calendar.MINUTE);
            if(hour < minHour ||  (hour == minHour && minute < minMinute)){
                timePicker.setCurrentHour(minHour);
                timePicker.setCurrentMinute(minMinute);
                hour = minHour;
                minute = minMinute;
                mSelectedDate.set(Calendar.HOUR_OF_DAY, minHour);
                mSelectedDate.set(Calendar.MINUTE, minMinute);
            }
        }

        mSelectedDate.set(Calendar.HOUR_OF_DAY, hour);
        mSelectedDate.set(Calendar.MINUTE, minute);
        if(delegate != null)
            delegate.setTime(hour, minute);
    }

    public TextView getTitle() {
        return title;
    }

    public void setTitle(TextView title) {
        this.title = title;
    }

    /**
     * Order matters: create() stores the ordinal, and onCreate decodes it.
     */
    private enum InformationPage {
        DATE,
        TIME,
        COMMENTS
    }
}
