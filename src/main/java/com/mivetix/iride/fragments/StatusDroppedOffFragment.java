/*
 * Runs the screen shown after drop-off, where the rider rates the ride or skips. Both paths end by
 * switching the host to a NewRideFragment and clearing the ConsumerSession. Submitting needs a
 * rating above zero. It sends the rating, comment and confirmation number, and on success
 * refreshes the config through ConfigProvider only if the last fetch, kept in the shared
 * Global.lastObtainConfig, is over a minute old, then finishes. A failed rating request only
 * alerts, leaving the screen in place so the rider can submit again.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.providers.ConfigProvider;

import org.json.JSONObject;

@Deprecated
public class StatusDroppedOffFragment extends RideStatusFragment {

	private static final String TAG = "Status Dropped off Fragment";

	private Context mContext;
	private String mConfirmationNumber;
	private RatingBar mRatingBar;
	private EditText mTextComments;

	@Override
	public View getFragmentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater
				.inflate(R.layout.fragment_status_droppedoff, null);

		mContext = getActivity();
		// Read once when the view is built. A later change to the session's confirmation number is
		// not seen by submit.
		mConfirmationNumber = ConsumerSession.getConfirmationNumber();

		mRatingBar = (RatingBar) mView.findViewById(R.id.rating_bar);
		mTextComments = (EditText) mView.findViewById(R.id.text_comments);

		Button buttonSkip = (Button) mView.findViewById(R.id.buttonSkip);
		buttonSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment is switched before the session is cleared. If the host is gone,
				// switchFragment does nothing but the session is still cleared.
				NewRideFragment rideFragment = new NewRideFragment();
				switchFragment(rideFragment);
				// reset the session
				ConsumerSession.clearConsumerSession();
			}
		});

		Button buttonSubmit = (Button) mView.findViewById(R.id.buttonSubmit);
		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A rating of 0 means no star was picked, so nothing is sent and an alert asks for
				// one.
				if (mRatingBar.getRating() > 0) {
					ProgressService.showProgress(mContext, R.string.please_wait,
							false);
					// The cast drops any fraction, so a bar reading 3.5 is sent as 3.
					int rating = (int) mRatingBar.getRating();
					String comment = FormHelper.textFromEdit(mTextComments);
					TransportationJsonClientUsage.submitRating(mContext,
							rating, comment, mConfirmationNumber,
							new TransportationJsonResponseHandler.TransportationCallback() {
								// Common finish for both config outcomes and for the skipped
								// fetch: thank the rider, go to a new ride, then reset the
								// session.
								private void onCompleted() {
									FormHelper.alert(mContext, R.string.thanks,
											R.string.thanks_for_the_feedback);
									NewRideFragment rideFragment = new NewRideFragment();
									switchFragment(rideFragment);
									// reset the session
									ConsumerSession.clearConsumerSession();
								}

								@Override
								public void onSuccess(JSONObject response) {
									// The rating progress is closed before a second progress opens
									// for the config step. Every branch below closes that second
									// progress before calling onCompleted.
									ProgressService.dismissProgress("SDOF1");
									ProgressService.showProgress(mContext,
											"Reading config...", false);
									String accountID = ConsumerIDs
											.getAccountID(mContext);
									Time timeNow = new Time();
									timeNow.setToNow();

									// Only read new config when it is more than
									// 1 min before
									if (Global.lastObtainConfig == null
											|| timeNow
													.toMillis(false)
													- Global.lastObtainConfig
															.toMillis(false) > 1 * 60 * 1000) {
										// The timestamp is set before the fetch starts, so it
										// counts even if this fetch fails. For example, if a
										// second rating succeeds 45000 ms later, 45000 is not
										// above 60000, so that rating takes the else branch
										// without fetching.
										Global.lastObtainConfig = new Time();
										Global.lastObtainConfig.setToNow();
										ConfigProvider.obtainConfig(mContext,
												accountID,
												new ConfigProvider.Callback() {
													@Override
													public void onSuccess(
															JSONObject jsonObj) {
														ProgressService
																.dismissProgress("SDOF2");
														onCompleted();
													}

													@Override
													public void onFailure(
															String message) {
														ProgressService
																.dismissProgress("SDOF3");
														// Must not block if
														// unable to read
														// config
														FormHelper
																.showShortToast(
																		mContext,
																		"Can't read config");
														// A config failure only shows a toast and then
														// finishes exactly like success.
														onCompleted();
													}
												});
									} else {
										ProgressService.dismissProgress("SDOF5");
										onCompleted();
									}
								}

								@Override
								public void onFailure(String message) {
									ProgressService.dismissProgress("SDOF4");
									// The session is not cleared and no switch happens, so the
									// rider stays here and can press submit again.
									FormHelper.alert(mContext, message);
								}
							});
				} else {
					FormHelper.alert(mContext,
							R.string.please_select_a_rating);
				}
			}
		});

		Utils.setFontForAllView((ViewGroup) mView);
		return mView;
	}

	/**
	 * Switching happens only when the fragment is attached to a HomeActivity. Otherwise it
	 * silently does nothing.
	 */
	private void switchFragment(BasicFragment fragment) {
		if (getActivity() == null)
			return;
		if (getActivity() instanceof HomeActivity) {
			HomeActivity hostACtivity = (HomeActivity) getActivity();
			hostACtivity.switchContent(fragment);
		}
	}
}
