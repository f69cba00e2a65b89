/*
 * A compound view that shows a time label and a date label for one shared Calendar and lets the
 * user change either through a picker. Tapping the time area opens a TimePickerDialog built once
 * in initControl. Tapping the date area opens a new InternalDatePicker whose Set button is
 * rewired. Each change passes through the optional OnDateChangedListener: onBeforeChangeTime or
 * onBeforeChangeDate can reject the value, and onDateChanged receives the resulting Date. The
 * public showTimePicker uses InternalTimePicker instead, which reads the picker's values through
 * the shared fixerPicker field when Set is pressed.
 */
package com.mivetix.iride.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivetix.iride.R;
import com.mivetix.iride.helper.Console;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateControl extends FrameLayout {

    /**
     * May be null, in which case every picked value is accepted.
     */
    private OnDateChangedListener mListener;
    /**
     * Holds both date and time. The time pickers change only hour and minute, and the date picker
     * changes only year, month and day.
     */
    private Calendar mCalendar;
    private TextView mTimeLabel;
    private TextView mDateLabel;
    /**
     * 12-hour clock with a marker, so 14:05 shows as 02:05 with the PM marker of the default
     * locale.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm a");
    /**
     * Year, month and day with month and day zero-padded to two digits.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public DateControl(Context context) {
        super(context);
        initControl(context);
    }

    public DateControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context);
    }

    /**
     * @return datetime
     * the set date and time
     */
    public Date getDate() {
        if (mCalendar == null)
            mCalendar = Calendar.getInstance();
        // getTime builds a new Date each call, so changing the returned value does not change the
        // calendar.
        return mCalendar.getTime();
    }

    /**
     * @param listener
     * sets the listener when the date has changed
     */
    public void setOnDateChangedListener(OnDateChangedListener listener) {
        // Replaces any earlier listener. Null turns off all veto checks and notifications.
        mListener = listener;
    }

    /**
     * @param date
     * sets the date to be displayed
     */
    public void setTime(Date date) {
        // Replaces the calendar, so both date and time come from the argument. The listener is not
        // notified.
        mCalendar = Calendar.getInstance();
        mCalendar.setTime(date);
        setTimeLabel(date);
        setDateLabel(date);
    }

    private void initControl(Context context) {
        // Inflated without a parent and attached at the end with addView.
        View myView = LayoutInflater.from(context).inflate(R.layout.date_control_layout, null);
        // Called only from the constructors, where the field is still null, so the control starts
        // at the current time.
        if (mCalendar == null)
            mCalendar = Calendar.getInstance();
        Date date = mCalendar.getTime();
        if (myView != null) {
            String sDate = TIME_FORMAT.format(date);
            mTimeLabel = (TextView) myView.findViewById(R.id.time_label);
            mTimeLabel.setText(sDate);

            Time time = new Time();
            time.set(date.getTime());

            RelativeLayout editControl = (RelativeLayout) myView.findViewById(R.id.edit_time_control);
            // HOUR_OF_DAY runs 0 to 23, which is what the dialog expects even in 12-hour display;
            // 2 PM is 14.
            int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = mCalendar.get(Calendar.MINUTE);
            // Built once with the time at construction. The false argument selects 12-hour mode.
            final TimePickerDialog timePickerDialog = new TimePickerDialog(context,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            Console.wtf("DateControl", "NEW onTimeSet "+hourOfDay+":"+minute);
                            // A vetoed time leaves mCalendar and the label as they were.
                            if (mListener != null && !mListener.onBeforeChangeTime(hourOfDay, minute))
                                return;
                            // Only hour and minute change; the calendar's date is kept.
                            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            mCalendar.set(Calendar.MINUTE, minute);
                            Date date = mCalendar.getTime();
                            setTimeLabel(date);
                            if (mListener != null)
                                mListener.onDateChanged(date);
                        }
                    }, hour, minute, false);

            // The dialog was created with the starting time, so each showing resyncs it to the
            // calendar and picks up values set later by setTime or an earlier pick.
            timePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    timePickerDialog.updateTime(mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
                }
            });


            editControl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    timePickerDialog.show();
                }
            });

            String sDateLabel = DATE_FORMAT.format(date);
            mDateLabel = (TextView) myView.findViewById(R.id.date_label);
            mDateLabel.setText(sDateLabel);

            RelativeLayout editDateControl = (RelativeLayout) myView.findViewById(R.id.edit_date_control);
            // Unlike the time area, each tap builds a new date dialog from the current calendar.
            editDateControl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker();
                }
            });

            addView(myView);
        }
    }

    /**
     * Needs the label found in initControl.
     */
    private void setTimeLabel(Date date) {
        String sDate = TIME_FORMAT.format(date);
        mTimeLabel.setText(sDate);
    }

    private void setDateLabel(Date date) {
        String sDate = DATE_FORMAT.format(date);
        mDateLabel.setText(sDate);
    }

    /**
     * The last TimePicker reported by an InternalTimePicker callback. Set reads the current hour
     * and minute from it.
     */
    TimePicker fixerPicker;
    /**
     * Builds a new InternalTimePicker on each call, starting from the calendar. Its
     * OnTimeSetListener writes the time and label without asking or notifying the listener. The
     * Set button follows the veto path instead.
     */
    public void showTimePicker() {
        if (mCalendar == null)
            mCalendar = Calendar.getInstance();
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = mCalendar.get(Calendar.MINUTE);
        // a picker of an earlier dialog must not stand in for this one's
        fixerPicker = null;

        InternalTimePicker timePicker =
                new InternalTimePicker(getContext(),
                        new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        fixerPicker = view;
                        Console.wtf("DateControl", "onTimeSet "+hourOfDay+":"+minute);
                        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        mCalendar.set(Calendar.MINUTE, minute);
                        Date date = mCalendar.getTime();
                        setTimeLabel(date);
                    }
                }, hour, minute, false);
        Date date = mCalendar.getTime();
        // The title shows the starting time in the 12-hour label format.
        timePicker.setTitle(TIME_FORMAT.format(date));
        timePicker.show();
    }

    public void showDatePicker() {
        if (mCalendar == null)
            mCalendar = Calendar.getInstance();
        int year = mCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March is 2, which DatePickerDialog also expects.
        int month = mCalendar.get(Calendar.MONTH);
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        InternalDatePicker datePicker =
                new InternalDatePicker(getContext(), year, month, day);
        Date date = mCalendar.getTime();
        datePicker.setTitle(DATE_FORMAT.format(date));
        datePicker.show();
    }



    /**
     * Keeps the picked year, month and day in its own fields. They reach the shared calendar only
     * when Set is pressed and the listener does not reject them.
     */
    private class InternalDatePicker extends DatePickerDialog {
        private static final String TAG = "DATE_PICKER";

        private int mYear;
        private int mMonth;
        private int mDay;

        public InternalDatePicker(Context context, int year, int month, int day) {
            // With no OnDateSetListener, the picked date is handled only by the Set button set up
            // in onCreate.
            super(context, null, year, month, day);

            mYear = year;
            mMonth = month;
            mDay = day;
        }


        /**
         * Overridden without calling super, so a change only records the values for Set to commit.
         */
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
        }



        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The buttons are replaced after super.onCreate has built the dialog, so getButton can
            // return the positive button.
            super.onCreate(savedInstanceState);

            // This empty handler only makes a positive button exist. Its real click handling is
            // the view listener installed below.
            setButton(BUTTON_POSITIVE, "Set",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }
            );

            setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }
            );

            // If no button is returned, the rewired handling is never installed and Set commits
            // nothing.
            Button positive = getButton(BUTTON_POSITIVE);
            if (positive != null) {
                positive.setOnClickListener(new View.OnClickListener() {

                    // Writes the date into the shared calendar, keeping its hour and minute,
                    // updates the label, notifies the listener, then closes.
                    private void dismissDialog() {
                        mCalendar.set(Calendar.YEAR, mYear);
                        mCalendar.set(Calendar.MONTH, mMonth);
                        mCalendar.set(Calendar.DAY_OF_MONTH, mDay);
                        Date date = mCalendar.getTime();
                        setDateLabel(date);
                        if (mListener != null)
                            mListener.onDateChanged(date);
                        dismiss();
                    }

                    @Override
                    public void onClick(View v) {
                        // When onBeforeChangeDate returns false, the dialog stays open and the
                        // calendar is unchanged, so the user can pick again. Month is zero-based
                        // here too.
                        if (mListener != null) {
                            if (mListener.onBeforeChangeDate(mYear, mMonth, mDay)) {
                                dismissDialog();
                            }
                        } else
                            dismissDialog();
                    }
                });
            }
        }
    }

    /**
     * Works like InternalDatePicker for hour and minute, but also stores the TimePicker view in
     * fixerPicker so Set can read the picker directly.
     */
    private class InternalTimePicker extends TimePickerDialog {
        private static final String TAG = "TIME_PICKER";

        private int mHour;
        private int mMinute;
        private android.widget.TimePicker.OnTimeChangedListener onTimeChangedListener;
        private TimePickerDialog timePickerDialog;

        public InternalTimePicker(Context context, int hour, int minute) {
            super(context, null, hour, minute, false);

            mHour = hour;
            mMinute = minute;
        }

        public InternalTimePicker(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24HourView) {
            super(context, listener, hour, minute, is24HourView);

            mHour = hour;
            mMinute = minute;
        }

        public InternalTimePicker(Context context, OnTimeSetListener listener,
                                  android.widget.TimePicker.OnTimeChangedListener changedListener, int hour, int minute, boolean is24HourView) {
            super(context, listener, hour, minute, is24HourView);

            mHour = hour;
            mMinute = minute;
            onTimeChangedListener = changedListener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Console.wtf(TAG, "onTouchEvent");
            return super.onTouchEvent(event);
        }

        /**
         * Overridden without calling super. It records the view in fixerPicker and keeps the
         * latest values for Set.
         */
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            fixerPicker = view;
            mHour = hourOfDay;
            mMinute = minute;
            Console.wtf(TAG, "onTimeChanged "+hourOfDay+":"+minute);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Buttons are replaced after super.onCreate, the same way as in InternalDatePicker.
            timePickerDialog = this;

            setButton(BUTTON_POSITIVE, "Set",
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Console.wtf(TAG, "hit set time but");
                        }
                    }
            );

            setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel),
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }
            );

            Button positive = getButton(BUTTON_POSITIVE);
            if (positive != null) {
                positive.setOnClickListener(new View.OnClickListener() {

                    // Writes hour and minute into the shared calendar, keeping the date, updates
                    // the label, notifies the listener, then closes.
                    private void dismissDialog() {
                        mCalendar.set(Calendar.HOUR_OF_DAY, mHour);
                        mCalendar.set(Calendar.MINUTE, mMinute);
                        Date date = mCalendar.getTime();
                        setTimeLabel(date);
                        if (mListener != null)
                            mListener.onDateChanged(date);
                        dismiss();
                    }

                    @Override
                    public void onClick(View v) {
                        Console.wtf(TAG, "hit set time but");
                        // the picker is only known once the user has changed the time
                        if (fixerPicker != null)
                            onTimeChanged(fixerPicker, fixerPicker.getCurrentHour(), fixerPicker.getCurrentMinute());

                        // mHour is 0 to 23 even in 12-hour mode, so 2 PM is passed as 14. When the
                        // listener returns false, the dialog stays open and nothing changes.
                        if (mListener != null) {
                            if (mListener.onBeforeChangeTime(mHour, mMinute)) {
                                dismissDialog();
                            }
                        } else
                            dismissDialog();
                    }
                });
            }


        }
    }

    /**
     * Both onBefore methods return true to accept a value and false to reject it. onDateChanged
     * receives the full Date after either part is committed.
     */
    public interface OnDateChangedListener {
        public boolean onBeforeChangeTime(int hour, int minute);

        /**
         * month is zero-based, as in Calendar, so January arrives as 0.
         */
        public boolean onBeforeChangeDate(int year, int month, int day);

        public void onDateChanged(Date dateTime);
    }
}
