/*
 * Collects airline, flight number, terminal, comments and a flight date and time for a pickup, and
 * keeps them in one static model that callers read through getAirportModel once the activity
 * finishes with RESULT_OK. onCreate clears the model and requires a Date extra under PICKUP_TIME,
 * which is used as the lower bound for the date control. Typing in the airline field starts a
 * server search whose result names fill a drop-down. The airline counts as chosen only when a
 * drop-down row is tapped. okEvent accepts the form only when an airline was picked and the flight
 * number is not empty.
 */
package com.mivetix.iride.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.UniversalModel;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.res.IRideResources;
import com.mivetix.iride.services.http.HttpClientProvider;
import com.mivetix.iride.services.http.HttpRequestContainer;
import com.mivetix.iride.services.http.InternalJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;
import com.mivetix.iride.view.DateControl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

public class AirlineInformationActivity extends SherlockFragmentActivity {
	private static final String EMPTY_STRING = "";
	/**
	 * Intent extra key whose value must be a serializable Date; onCreate dereferences it without a
	 * null check.
	 */
	public static final String PICKUP_TIME = "AirlineInformationActivity.PICKUP_TIME";
	public static final int REQUEST_SET_AIRPORT_INFORMATION = 0xA0;
	
	public static final String KEY_FLIGHT_TIME		= "flight_time";
	public static final String KEY_AIRLINE		= "airline";
	public static final String KEY_FLIGHT_NUMBER 	= "flight_number";
	public static final String KEY_TERMINAL 		= "terminal";
	public static final String KEY_COMMENTS 		= "comments";
	/**
	 * Every field the model carries; both the static initializer and onCreate use this list to
	 * reset each field to an empty string.
	 */
	private static final String KEYS[] = {
		KEY_FLIGHT_TIME, KEY_AIRLINE, KEY_FLIGHT_NUMBER, KEY_TERMINAL, KEY_COMMENTS
	};
	
	/**
	 * Static, so one instance is shared by every activity instance and outlives finish(), which is
	 * how a caller can still read it afterwards.
	 */
	private static UniversalModel mAirportModel = new UniversalModel();
	static {
		for (String key: KEYS) {
			mAirportModel.set(key, EMPTY_STRING);
		}
	}
	
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Compares only year, month and day-of-month, returning false at the first field that differs;
	 * the time of day is ignored.
	 */
	private static boolean isSetCurrentDate(Date date, Date current) {
		Calendar now = Calendar.getInstance();
		now.setTime(current);
		Calendar dateC = Calendar.getInstance();
		dateC.setTime(date);
		int[] mask = new int[] {
			Calendar.YEAR,
			Calendar.MONTH,
			Calendar.DAY_OF_MONTH
		};
		
		for (int item: mask) {
			int nowValue = now.get(item);
			int dateValue = dateC.get(item);
			if (nowValue != dateValue) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Example: pickup at 14:30 and the control's date on the same day, so 14:15 fails on minutes,
	 * 13:50 fails on hours and 15:00 passes; on any other day every time passes.
	 */
	private static boolean checkTime(Date time, int hour, int minutes, Date set) {
		boolean ret = true;
		// only a flight on the pickup's own day can come before the pickup's time
		if (isSetCurrentDate(set, time)) {
			Calendar now = Calendar.getInstance();
			now.setTime(time);
			int h = now.get(Calendar.HOUR_OF_DAY);
			int m = now.get(Calendar.MINUTE);
			
			if (hour < h) {
				ret = false;
			} else if (hour == h) {
				if (minutes < m) {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Lexicographic compare of (year, month, day) against the pickup's date, rejecting only
	 * earlier days; the month is compared with Calendar.MONTH, which is zero-based, so the caller
	 * must pass a zero-based month.
	 */
	private static boolean checkDate(Date time, int year, int month, int day) {
		boolean ret = true;
		Calendar now = Calendar.getInstance();
		now.setTime(time);
		int y = now.get(Calendar.YEAR);
		int m = now.get(Calendar.MONTH);
		int d = now.get(Calendar.DAY_OF_MONTH);

		if (year < y) {
			ret = false;
		} else if (year == y) {
			if (month < m) {
				ret = false;
			} else if (month == m) {
				if (day < d) {
					ret = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Upper bound on the number of suggestions shown; extra results from the server are dropped.
	 */
	private static final int MAX_RESULTS = 8;
	
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private DateControl mDateControl;
	private AutoCompleteTextView mAirlineInput;

	/**
	 * Static, but reassigned by each onCreate; set on the input after a pick so that no stale
	 * suggestions remain.
	 */
	private static DropDownAdapter mEmptyAdapter;
	/**
	 * The search whose response may still update the drop-down; any other value, including null,
	 * makes an arriving response be discarded.
	 */
	private SearchTask mCurrentTask;
	/**
	 * Set only by tapping a drop-down row; null means no airline has been chosen yet.
	 */
	private String mAirline;

	private class SearchTask {
		private static final String NAME = "Name";
		private String mQuery;
		
		public SearchTask(String query) {
			mQuery = query;
		}
		public RequestAction runTask(final Context context) {
			return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
				@Override
				public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper wrapper) {
					return wrapper.get(String.format(
							IRideResources.getServerURL(context) + "airline?SearchQuery=%s",
							Utils.encode(mQuery)
							), new InternalJsonResponseHandler() {
						
						@Override
						public void onSuccess(JSONArray json) {
							// ignore results of a search that has been superseded
							if (mCurrentTask != SearchTask.this) return;
							mCurrentTask = null;
							
							int length = json.length();
							if (length > MAX_RESULTS) {
								length = MAX_RESULTS;
							}
							try {
								String[] names = new String[length];
								for (int i = 0; i < length; i++) {
									// Each result must be an object with a "Name" string; a
									// missing key throws, is caught below, and leaves the adapter
									// unchanged.
									names[i] = json.getJSONObject(i).getString(NAME);
								}
								DropDownAdapter adapter = new DropDownAdapter(AirlineInformationActivity.this.mContext, names);
								mAirlineInput.setAdapter(adapter);
								// An empty result still replaces the adapter, clearing old
								// suggestions, but the empty list is not shown.
								if (length != 0) {
									mAirlineInput.showDropDown();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.toAsyncHandler());
				}
			});
		}
	}
	
	private static ArrayList<String> toArrayList(String[] items) {
		ArrayList<String> res = new ArrayList<String>(items.length);
		for (String item: items) {
			res.add(item);
		}
		return res;
	}
	
	/**
	 * Suggestion adapter whose rows use their own layout and act as the selection point for an
	 * airline.
	 */
	private class DropDownAdapter extends ArrayAdapter<String> {
		
		private String[] mItems;
		public DropDownAdapter(Context context, String[] items) {
			super(context, 0, toArrayList(items));
			mItems = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so convertView is not reused.
			View item = mLayoutInflater.inflate(R.layout.drop_down_item, null);
			TextView text_view = (TextView) item.findViewById(R.id.text_view);
			final String airline = getItem(position);
			text_view.setText(airline);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAirline = airline;
					// setText fires the text watcher, and runSearchTask then finds the text equal
					// to mAirline, stores it in the model and sends no new search.
					mAirlineInput.setText(airline);
					mAirlineInput.setSelection(airline.length());
					mAirlineInput.setAdapter(mEmptyAdapter);
					mAirlineInput.dismissDropDown();
				}
			});
			return item;
		}
	}
	
	private void backEvent() {
		finish();
	}

	/**
	 * Validation order: airline picked first, then a non-empty flight number; the model fields
	 * start as empty strings, so length() is never called on null.
	 */
	private void okEvent() {
		if (mAirline == null) {
			FormHelper.alert(mContext, "Attention", "Need to change airline");
			return;
		}
		String number = (String) mAirportModel.get(KEY_FLIGHT_NUMBER);
		if (number.length() == 0) {
			FormHelper.alert(mContext, "Attention", "Need to fill 'Flight number' field");
			return;
		}
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLayoutInflater = LayoutInflater.from(this);
		
		View header = mLayoutInflater.inflate(R.layout.back_header, null);
	    
	    ImageButton backTo = (ImageButton) header.findViewById(R.id.btn_list);
	    backTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backEvent();
			}
		});	
	    
		setContentView(R.layout.activity_airline_information);
		mContext = this;
		
		mEmptyAdapter = new DropDownAdapter(this, new String[0]);
		
		Button okButton = (Button) findViewById(R.id.button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okEvent();
			}
		});
		
		Bundle extras = getIntent().getExtras();

		// Clears values left in the shared model by an earlier use of this activity before the new
		// pickup time is written.
		for (String key: KEYS) {
			mAirportModel.set(key, EMPTY_STRING);
		}
		final Date flightTime = (Date) extras.getSerializable(PICKUP_TIME);
		Console.wtf("AirlineInformationActivity", "time = " + flightTime.toString());
		updateDateValue(flightTime);
		
		mDateControl = (DateControl) findViewById(R.id.date_control);
		mDateControl.setTime(flightTime);
		mDateControl.setOnDateChangedListener(new DateControl.OnDateChangedListener() {
			@Override
			public boolean onBeforeChangeTime(int hour, int minute) {
				// The control's current date decides whether the proposed time falls on the
				// pickup's own day.
				Date d = mDateControl.getDate();
				boolean ret = checkTime(flightTime, hour, minute, d);
				if (!ret) {
					FormHelper.alert(mContext, "Invalid time");
				}
				return ret;
			}

			@Override
			public boolean onBeforeChangeDate(int year, int monthOfYear, int dayOfMonth) {
				boolean ret = checkDate(flightTime, year, monthOfYear, dayOfMonth);
				if (!ret) {
					FormHelper.alert(mContext, "Invalid date");
				}
				return ret;
			}
			
			@Override
			public void onDateChanged(Date date) {
				updateDateValue(date);
			}
		});
		
		mAirlineInput = (AutoCompleteTextView) findViewById(R.id.airline_input);
		mAirlineInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// Any text change clears mCurrentTask before the search restarts, so a response
				// still in flight for old text is ignored.
				mCurrentTask = null;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				runSearchTask(s);
			}
		});
		// Tapping the field searches again with the current text, which brings the suggestions
		// back.
		mAirlineInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable text = mAirlineInput.getText();
				runSearchTask(text);
			}
		});
		
		EditText text = (EditText) findViewById(R.id.flight_number_input);
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String value = s.toString();
				// Each edit is written to the model at once; okEvent reads the flight number back
				// from the model, not from the view.
				mAirportModel.set(KEY_FLIGHT_NUMBER, value);
			}
		});
		
		text = (EditText) findViewById(R.id.terminal_input);
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String value = s.toString();
				mAirportModel.set(KEY_TERMINAL, value);
			}
		});
		
		text = (EditText) findViewById(R.id.comments_input);
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String value = s.toString();
				mAirportModel.set(KEY_COMMENTS, value);
			}
		});
		
		FormHelper.setFormHeader(getSupportActionBar(), header);
		Utils.setFontForAllView((ViewGroup)getWindow().getDecorView());
	}
	
	/**
	 * Example: after "Delta" was picked, typing "Delt" clears the choice and searches again; text
	 * equal to the pick only stores it in the model.
	 */
	public void runSearchTask(Editable s) {
		String input = s.toString();
		if (mAirline != null) {
			if (input.equals(mAirline)) {
				mAirportModel.set(KEY_AIRLINE, mAirline);
				return;
			} else {
				mAirline = null;
			}
		}
		
		// Empty text sends no request and drops any pending one.
		if (input.length() == 0) {
			mCurrentTask = null;
		} else {
			mCurrentTask = new SearchTask(input);
			mCurrentTask.runTask(mContext);
		}
	}
	
	/**
	 * Stored as a 24-hour "yyyy-MM-dd HH:mm:ss" string, in the default time zone of the shared
	 * formatter.
	 */
	private void updateDateValue(Date date) {
		String value = SIMPLE_DATE_FORMAT.format(date);
		mAirportModel.set(KEY_FLIGHT_TIME, value);
	}
	
	public static UniversalModel getAirportModel() {
		return mAirportModel;
	}
}
