/*
 * Shows a promo-code form whose submit button sends the typed code and a pickup time to a
 * validation request while a progress dialog is on screen. The request is started from the
 * dialog's onShow and interrupted from its onDismiss, so the dialog's lifetime bounds the
 * request's. On success the result goes one of two ways: inside HomeActivity it is stored in
 * ConsumerSession and the field is cleared; under any other host it is returned to the calling
 * activity as a result and that activity finishes. A pickup time given through setPickupTime
 * before submitting is sent; otherwise the current time is sent.
 */
package com.mivetix.iride.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Fragment uses to show Promo code Screen
 */
public class PromoFragment extends BasicFragment {

	private EditText mTextPromoCode;
	private Context mContext;
	/**
	 * Set only when hosted in HomeActivity; its being null later is what tells onSuccess to hand
	 * the promo back through an activity result instead of storing it.
	 */
	private SlidingMenu mMenu;
	/**
	 * Optional; read when the progress dialog shows, and when null at that moment the current time
	 * is sent instead.
	 */
	private Calendar mPickupTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_promocode, null);
		SherlockFragmentActivity ctx = getSherlockActivity();
		mContext = ctx;
		// Only HomeActivity supplies a sliding menu, so only there is the custom header with the
		// menu button installed.
		if (ctx instanceof HomeActivity) {
			mMenu = ((HomeActivity) ctx).getSlidingMenu();
			View headerView = inflater.inflate(R.layout.main_header, null);
			ImageButton btnList = (ImageButton) headerView
					.findViewById(R.id.btn_list);
			btnList.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mMenu.toggle(true);
					FormHelper.hideKeyboard(getActivity());
				}
			});
			FormHelper.setFormHeader(ctx.getSupportActionBar(), headerView);
		}

		mTextPromoCode = (EditText) root.findViewById(R.id.textPromoCode);

		Button buttonSubmit = (Button) root.findViewById(R.id.buttonSubmit);
		buttonSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String promoCode = FormHelper
						.textFromEdit(mTextPromoCode);
				// An empty text (after FormHelper.textFromEdit) shows an alert and sends no
				// request.
				if (promoCode.length() > 0) {
					// Closes an earlier progress dialog, if any, before a new one is opened for
					// this request.
					ProgressService.dismissProgress("promo1");

					ProgressService.showProgress(mContext, false,
							new ProgressService.ProgressFactory() {
								// Holds the running request so that dismissing the dialog can
								// interrupt it; it stays null until onShow has started the
								// request.
								private RequestAction mAction;

								@Override
								public ProgressService.XProgressDialog buildProgressDialog(
										Context ctx) {

									return new ProgressService.XProgressDialog(ctx, ctx
											.getString(R.string.please_wait)) {

										@Override
										public void onShow() {

											// The time is sent as text in the pattern
											// year-month-day hour:minute:second with a 24-hour
											// clock, in the device's default time zone.
											SimpleDateFormat f = new SimpleDateFormat(
													"yyyy-MM-dd HH:mm:ss");
											String pickupTme = mPickupTime != null ? f
													.format(mPickupTime
															.getTime()) : f
													.format(new Date());

											mAction = TransportationJsonClientUsage
													.validatePromoCode(
															mContext,
															promoCode,
															pickupTme,
															new TransportationJsonResponseHandler.TransportationCallback() {

																// Keys read from the JSON answer: ID becomes the
																// stored promo code and Description its message.
																private static final String ID = "ID";
																private static final String DESCRIPTION = "Description";

																@Override
																public void onSuccess(
																		JSONObject response) {
																	ProgressService
																			.dismissProgress("PromoFrag1");
																	// getString throws when either key is missing, in
																	// which case nothing is stored or returned and the
																	// screen stays as it is.
																	try {
																		String description = response
																				.getString(DESCRIPTION);
																		String id = response
																				.getString(ID);
																		if (mMenu == null) {
																			// not hosted in
																			// HomeActivity:
																			// hand the promo
																			// back to the caller
																			Intent intent = new Intent();
																			intent.putExtra(
																					"AppResources.EXTRA_PROMO_CODE",
																					id);
																			intent.putExtra(
																					"AppResources.EXTRA_PROMO_MESSAGE",
																					description);

																			// The caller reads the code and message from the two
																			// extras under these literal key strings, so they
																			// must match on the receiving side.
																			Activity parentActivity = getActivity();
																			parentActivity
																					.setResult(
																							Activity.RESULT_OK,
																							intent);
																			parentActivity
																					.finish();
																		} else {
																			FormHelper
																					.alert(mContext,
																							"Success",
																							"Promo code added");

																			// Inside HomeActivity the screen stays open, so the
																			// promo is kept in ConsumerSession's static fields
																			// rather than returned as a result.
																			ConsumerSession.mPromoCode = id;
																			ConsumerSession.mPromoMessage = description;

																			// clean
																			// promo
																			mTextPromoCode
																					.setText("");

																		}
																	} catch (Exception e) {
																	}
																}

																@Override
																public void onFailure(
																		String errorMessage) {
																	ProgressService
																			.dismissProgress("PromoFrag2");
																	Console.wtf(
																			"PromoFragment",
																			"failed submitting promo: "
																					+ errorMessage);
																	FormHelper
																			.alert(mContext,
																					"Invalid Promo Code");
																}

															});
										}

										@Override
										public void onDismiss() {
											// A request in flight is cancelled when the dialog
											// closes; if the dialog closes before onShow created
											// the request, an alert is shown instead.
											if (mAction != null) {
												mAction.interruptRequest();
											} else
												FormHelper.alert(mContext,
														"Can't submit promo code");
										}
									};
								}
							});
				} else {
					FormHelper.alert(getActivity(), "Empty promo code!");
				}

			}
		});
		Utils.setFontForAllView((ViewGroup) root);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Marks the promo-code entry as selected in the side menu each time the screen comes back.
		MenuFragment.selectItem(R.id.menu_link_promo_codes);
	}

	/**
	 * Must be called before the submit button is pressed to take effect; the value is only read
	 * when the progress dialog shows.
	 */
	public void setPickupTime(Calendar pickupTime) {
		this.mPickupTime = pickupTime;
	}

}
