/*
 * Shows a fare estimate for the session's pickup and destination addresses. onCreate shows a
 * progress dialog and asks RouteDetailsProvider for distance and duration. On success,
 * postPriceBreakdown sends those values with a pickup time to the server. The response handler
 * turns the VariablePricing entries into table rows: it skips disclaimer entries and non-positive
 * amounts, sorts by priority and splits camel-case names, then reveals the hidden layout. A failed
 * route lookup shows an alert and closes after it is dismissed, and a failed price request shows a
 * toast and closes.
 */
package com.mivetix.iride.activities;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;
import com.mivetix.iride.services.providers.RouteDetailsProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity makes a call to {@link TransportationJsonClientUsage} to get
 * the fare estimate. It shows a list with each charge name and amount of all
 * charges.
 * 
 */
public class FareEstimateActivity extends SherlockActivity {
	/**
	 * Used both as a JSON key and as the prefix expected at the start of the disclaimer text.
	 */
	private static final String DISCLAIMER = "Disclaimer";
	private static final String AMOUNT = "Amount";
	private static final String CHARGE_NAME = "ChargeName";
	private static final String PRICE_OBJECT = "VariablePricing";
	private static final String PRIORITY = "Priority";

	/**
	 * Optional pickup time from the intent; when it is null the price request uses the current
	 * time.
	 */
	private Calendar mPickupTime;
	private Context mContext;
	private RelativeLayout mFareEstimateLayout;
	private TextView mTextDisclaimer;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;
		// The key is a literal string and must match the one used by the activity that starts this
		// screen.
		mPickupTime = (Calendar) getIntent().getSerializableExtra(
				"AppResources.EXTRA_CALENDAR");

		setContentView(R.layout.activity_fareestimate);
		View header = getLayoutInflater().inflate(R.layout.back_header, null);

		ImageButton backBtn = (ImageButton) header.findViewById(R.id.btn_list);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The layout is revealed only after at least one entry has been read from the response.
		mFareEstimateLayout = (RelativeLayout) findViewById(R.id.fare_estimate_layout);
		// We our self handle the making visible
		mFareEstimateLayout.setBackgroundColor(getResources().getColor(
				R.color.gt_offwhite));
		mTextDisclaimer = (TextView) findViewById(R.id.disclaimer);
		mTextDisclaimer.setTextColor(getResources().getColor(R.color.gt_black));

		// Any progress dialog left over is closed before this screen's own dialog is opened.
		ProgressService.dismissProgress("fe1");
		ProgressService.showProgress(mContext,
				mContext.getString(R.string.please_wait), false);
		Address pickup = ConsumerSession.getmPickupLocation();
		Address dest = ConsumerSession.mDestinationLocation;

		RouteDetailsProvider.obtainRouteDetails(pickup, dest,
				new RouteDetailsProvider.Callback() {
					@Override
					public void onSuccess(double distance, double duration) {
						// One progress dialog is swapped for another between the route request and
						// the price request.
						ProgressService.dismissProgress("FEA01");
						ProgressService.showProgress(mContext,
								mContext.getString(R.string.please_wait), false);
						postPriceBreakdown(distance, duration);
					}

					public void onBadResponse() {

					}

					@Override
					public void onFailure(String reason) {
						ProgressService.dismissProgress("FEA02");
						// Shows the provider's reason and closes the screen once the alert is
						// dismissed.
						FormHelper.alert(mContext, reason, new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
					}

					String errorFromResponse;

					@Override
					public void onResponse(String response) {
						Console.wtf("FEA", "onResponse " + response);
					}
				});
		FormHelper.setFormHeader(getSupportActionBar(), header);
		// Set Custom Font For This Activity
		ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
		Utils.setFontForAllView(rootView);
	}

	/**
	 * Sends the request and returns the client's RequestAction; onCreate does not use the return
	 * value.
	 */
	private RequestAction postPriceBreakdown(double distance, double duration) {

		// The pickup time is sent as "yyyy-MM-dd HH:mm:ss" in the device's time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String pickupTime;
		if (mPickupTime != null) {
			pickupTime = sdf.format(mPickupTime.getTime());
		} else {
			pickupTime = sdf.format(new Date());
		}
		Address pickupAddress = ConsumerSession.getmPickupLocation();
		Address dropOffAddress = ConsumerSession.mDestinationLocation;
		return TransportationJsonClientUsage
				.postPriceBreakdown(
						mContext,
						pickupAddress,
						dropOffAddress,
						pickupTime,
						distance,
						duration,
						new TransportationJsonResponseHandler.TransportationCallback() {
							// Split camel-case charge names into separate words
							private final Pattern REGEX = Pattern
									.compile("(?<=[A-Z])(?=[A-Z][a-z])|(?<=[^A-Z])(?=[A-Z])|(?<=[A-Za-z])(?=[^A-Za-z])");
							private static final String SPACE = " ";

							private String formatWord(String word) {
								return REGEX.matcher(word).replaceAll(SPACE);
							}

							@Override
							public void onSuccess(JSONObject data) {
								Console.wtf("FareEstimate", "data= "
										+ data.toString());
								try {
									LayoutInflater inflater = LayoutInflater
											.from(mContext);
									JSONArray variablePricing = data
											.getJSONArray(PRICE_OBJECT);
									String disclaimer = data
											.getString(DISCLAIMER);
									// Text such as "Prices may vary" is shown as "Disclaimer:
									// Prices may vary".
									if (!disclaimer.startsWith(DISCLAIMER)) {
										disclaimer = DISCLAIMER + ": "
												+ disclaimer;
									}
									mTextDisclaimer.setText(disclaimer);
									int numberOfVariables = variablePricing
											.length();
									// no results / success but no results
									// back
									if (numberOfVariables > 0) {
										class Row {
											int mPriority;
											String mChargeName;
											double mAmount;
										}

										ArrayList<Row> rows = new ArrayList<Row>();
										for (int i = 0; i < numberOfVariables; i++) {
											JSONObject individualCharge = variablePricing
													.getJSONObject(i);
											Console.i("FareEstimate",
													individualCharge
															.toString());

											String individualChargeStr = individualCharge
													.toString();
											String chargeName = individualCharge
													.getString(CHARGE_NAME);

											// Entries whose charge name is "Disclaimer" are left
											// out of the table, since the disclaimer has its own
											// view.
											if (!chargeName.equals(DISCLAIMER)) {

												Row row = new Row();
												// The serialized entry is searched for an Amount key
												// before it is read; entries without one are logged
												// and skipped.
												if (individualChargeStr
														.contains("Amount\":")) {
													Console.d("FareEstimate",
															"did find amount");
													row.mChargeName = chargeName;
													row.mAmount = individualCharge
															.getDouble(AMOUNT);
													// A missing Priority throws into the outer catch,
													// which shows the error toast and leaves the layout
													// hidden.
													row.mPriority = individualCharge
															.getInt(PRIORITY);

													// Zero and negative amounts are dropped.
													if (row.mAmount > 0) {
														rows.add(row);
													} else {
														Console.d(
																"FareEstimate",
																"found 0 amount for "
																		+ row.mChargeName);
													}

												} else {
													Console.d(
															"FareEstimate",
															"didnt find amount");
												}

											}
										}

										// Sorts in ascending priority, and because
										// Collections.sort is stable, entries with equal priority
										// keep their response order.
										Collections.sort(rows,
												new Comparator<Row>() {
													private static final int LESS_THAN = -1;
													private static final int GREATER_THAN = 1;
													private static final int EQUALS = 0;

													@Override
													public int compare(Row lhs,
															Row rhs) {
														if (lhs.mPriority == rhs.mPriority) {
															return EQUALS;
														} else if (lhs.mPriority > rhs.mPriority) {
															return GREATER_THAN;
														} else {
															return LESS_THAN;
														}
													}
												});

										// Rows are appended to the table and nothing already in it
										// is removed first.
										TableLayout table = (TableLayout) findViewById(R.id.prices_layout);

										// build the charges
										for (Row row : rows) {
											String ChargeName = row.mChargeName;
											double Amount = row.mAmount;
											final TableRow tr = (TableRow) inflater
													.inflate(
															R.layout.fare_estimete_row_layout,
															null);
											TextView name = (TextView) tr
													.findViewById(R.id.row_name);
											ChargeName = formatWord(ChargeName);
											name.setText(ChargeName);

											TextView price = (TextView) tr
													.findViewById(R.id.row_price);
											price.setText(Utils
													.formatPrice(Amount));
											table.addView(tr);
										}

										mFareEstimateLayout
												.setVisibility(View.VISIBLE);
									}
								} catch (Exception e) {
									FormHelper.showShortToast(mContext,
											"Cannot estimate fare");
								}

								// The font is applied again because these rows are inflated after
								// onCreate's font pass.
								Utils.setFontForAllView(mFareEstimateLayout);
								ProgressService.dismissProgress("FEA2");
							}

							// An array response builds nothing and only dismisses the progress
							// dialog.
							@Override
							public void onSuccess(JSONArray response) {
								ProgressService.dismissProgress("FEA4");
							}

							@Override
							public void onFailure(String message) {
								FormHelper.showShortToast(mContext,
										"Cannot estimate fare");
								ProgressService.dismissProgress("FEA3");
								// A failed price request closes the screen right after the toast.
								finish();
							}

							@Override
							public void onFinish() {
								super.onFinish();
								// The progress dialog is also dismissed whenever the request
								// finishes.
								ProgressService.dismissProgress("FEA onFin");
							}
						});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button closes the screen the same way the back button does.
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

}
