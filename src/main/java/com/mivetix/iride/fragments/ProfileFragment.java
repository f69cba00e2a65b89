/*
 * Shows the user's profile and lets them edit and save it. On view creation it fetches the profile
 * from the server, caches the four values and fills the fields. The header's list button opens the
 * sliding menu or cancels editing, and its extra button enters edit mode or saves. A save only
 * goes to the server when a field differs from the cached values; success updates SessionManager
 * and the cache, failure restores the fields. The mIsEditMode flag is shared by both buttons and
 * the key handlers, so back cancels an edit.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.ChangePasswordActivity;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.SessionManager;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Fragment that implements Profile functionality.
 * 
 */
public class ProfileFragment extends BasicFragment {

	/** Fragment tag name (used for logging) */
	private static final String TAG = "iRide Profile";

	/** Context */
	private Context mContext;

	/** Editable values state */
	private boolean mIsEditMode;

	/** UI references */
	private EditText mTextFirstName;
	private EditText mTextLastName;
	private EditText mTextPhone;
	private EditText mTextEmail;

	/** Profile values */
	private String mFirstName;
	private String mLastName;
	private String mPhone;
	private String mEmail;

	/** User detail selector UI logic */
	private EditModeSwitch mEditModeSwitch;

	/** ************************* Fragment Lifecycle ************************* */
	public ProfileFragment() {
		// Set in the constructor so the fragment takes part in options menu callbacks from the
		// start.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_profile, null);
		final SherlockFragmentActivity activity = getSherlockActivity();
		mContext = activity;

		View headerView = inflater.inflate(R.layout.main_header, null);

		final ImageButton buttonList = (ImageButton) headerView
				.findViewById(R.id.btn_list);
		buttonList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In edit mode this button cancels: inputs are locked and icons reset, but edited
				// text stays in the fields. Otherwise it hides the keyboard and toggles the
				// sliding menu; a null activity or menu makes the tap do nothing.
				if (mIsEditMode) {
					toggleInputs(false);
					mEditModeSwitch.disableEditMode();
					mIsEditMode = false;
				} else {
					FormHelper.hideKeyboard(getActivity());
					try{
						((HomeActivity) getActivity()).getSlidingMenu().toggle(
								true);
					} catch (NullPointerException e){
						
					}
				}
			}
		});

		final ImageButton buttonExtra = (ImageButton) headerView
				.findViewById(R.id.buttonExtra);
		// The shared header may arrive with this button hidden, so it is shown and given the
		// compose icon each time.
		if(buttonExtra.getVisibility() == View.INVISIBLE){
			buttonExtra.setVisibility(View.VISIBLE);
		}
		buttonExtra.setImageResource(R.drawable.ico_compose);
		buttonExtra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save path. The update is asynchronous and mIsEditMode is flipped at the end of
				// this handler, so editing is off before the server replies.
				if (mIsEditMode) {
					toggleInputs(false);

					final String firstName = FormHelper
							.textFromEdit(mTextFirstName);
					final String lastName = FormHelper
							.textFromEdit(mTextLastName);
					final String phone = FormHelper.textFromEdit(mTextPhone);
					final String email = FormHelper.textFromEdit(mTextEmail);

					// If the profile never loaded, the cached values are null, equals returns
					// false and an update is always sent.
					if (firstName.equals(mFirstName)
							&& lastName.equals(mLastName)
							&& phone.equals(mPhone) && email.equals(mEmail)) {
						mEditModeSwitch.disableEditMode();
					} else {
						ProgressService.showProgress(mContext,
								"Updating profile...", false);
						TransportationJsonClientUsage.updateProfile(
								mContext,
								firstName,
								lastName,
								phone,
								email,
								new TransportationJsonResponseHandler.TransportationCallback() {
									@Override
									public void onSuccess(JSONObject serverResp) {
										mEditModeSwitch.disableEditMode();

										// Name and phone are stored in one call and email in
										// another, so both are needed to keep the session in step
										// with the server.
										SessionManager sm = new SessionManager(
												mContext);
										sm.setProfileInfo(firstName, lastName,
												phone);
										sm.setEmail(email);

										mFirstName = firstName;
										mLastName = lastName;
										mPhone = phone;
										mEmail = email;

										ProgressService
												.dismissProgress("ProfileFrag1");

										FormHelper.alert(
												mContext,
												"Profile Updated",
												"Your profile has been updated");
									}

									@Override
									public void onFailure(String message) {
										// On failure the fields go back to the last values
										// confirmed by the server.
										mEditModeSwitch.disableEditMode();
										ProgressService
												.dismissProgress("ProfileFrag2");
										FormHelper.alert(mContext, message);
										restoreValues();
									}
								});
					}
					FormHelper.hideKeyboard(getActivity());
				} else {
					toggleInputs(true);
					mEditModeSwitch.enableEditMode();
				}
				// Toggled for both branches: entering edit mode sets it true, and any save or
				// no-change exit sets it false.
				mIsEditMode = !mIsEditMode;
			}
		});

		// Only swaps header icons; the caller keeps mIsEditMode and input state in step with it.
		mEditModeSwitch = new EditModeSwitch() {
			@Override
			public void enableEditMode() {
				buttonList.setImageResource(R.drawable.ico_left);
				buttonExtra.setImageResource(R.drawable.ico_save);
			}

			@Override
			public void disableEditMode() {
				buttonList.setImageResource(R.drawable.ico_list);
				buttonExtra.setImageResource(R.drawable.ico_compose);
			}
		};

		LinearLayout layoutButton = (LinearLayout) headerView.findViewById(R.id.layoutButton);
		
		layoutButton.setVisibility(View.VISIBLE);

		mTextFirstName = (EditText) rootView.findViewById(R.id.text_firstname);
		mTextLastName = (EditText) rootView.findViewById(R.id.text_lastname);
		mTextPhone = (EditText) rootView.findViewById(R.id.text_phone);
		mTextEmail = (EditText) rootView.findViewById(R.id.text_email);

		Button buttonChangePassword = (Button) rootView
				.findViewById(R.id.buttonChangePassword);
		buttonChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext,
						ChangePasswordActivity.class);
				startActivity(intent);
			}
		});

		// Progress is shown in onStart and dismissed in onFinish, so it closes on success and on
		// failure.
		TransportationJsonClientUsage.getProfile(mContext,
				new TransportationJsonResponseHandler.TransportationCallback() {
					@Override
					public void onSuccess(JSONObject serverResp) {
						final String FIRST_NAME = "FirstName";
						final String LAST_NAME = "LastName";
						final String EMAIL = "Email";
						final String PHONE = "CellPhone";

						// getString throws if a key is missing; since the fields are set only
						// after all four reads, a missing "CellPhone" leaves the name and email
						// cached but every field empty.
						try {
							mFirstName = serverResp.getString(FIRST_NAME);
							mLastName = serverResp.getString(LAST_NAME);
							mEmail = serverResp.getString(EMAIL);
							mPhone = serverResp.getString(PHONE);

							mTextFirstName.setText(mFirstName);
							mTextLastName.setText(mLastName);
							mTextEmail.setText(mEmail);
							mTextPhone.setText(mPhone);
						} catch (JSONException e) {
							// Safe to ignore
						}
					}

					@Override
					public void onFailure(String message) {
						FormHelper.alert(mContext, message);
					}

					@Override
					public void onStart() {
						ProgressService.showProgress(mContext,
								"Obtaining profile...");
						super.onStart();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						ProgressService.dismissProgress("ProfileFrag finnn");
					}
				});

		FormHelper.setFormHeader(activity.getSupportActionBar(), headerView);
		Utils.setFontForAllView((ViewGroup) rootView);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Highlights and scrolls to the profile link in the side menu whenever this screen comes
		// back.
		MenuFragment.selectItem(R.id.menu_link_profile);
	}

	// ******************************************************************** //
	// Internal

	private void toggleInputs(boolean state) {
		// Inputs are enabled only in edit mode, so fields are read-only while viewing.
		mTextEmail.setEnabled(state);
		mTextFirstName.setEnabled(state);
		mTextLastName.setEnabled(state);
		mTextPhone.setEnabled(state);
	}

	private void restoreValues() {
		// Resets all four fields from the cached values, which hold the last loaded or saved
		// profile.
		mTextEmail.setText(mEmail);
		mTextFirstName.setText(mFirstName);
		mTextLastName.setText(mLastName);
		mTextPhone.setText(mPhone);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back while editing discards edits and leaves edit mode and returns true; outside edit
		// mode back is not handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsEditMode) {
			restoreValues();
			toggleInputs(false);
			mEditModeSwitch.disableEditMode();
			mIsEditMode = false;
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While editing, every key-down is reported as handled, whatever its key.
		return mIsEditMode;
	}

	// ************************* Internal ************************** //

	private interface EditModeSwitch {
		/**
		 * Lets the button handlers and callbacks reset the header icons without holding the
		 * buttons themselves.
		 */
		void enableEditMode();

		void disableEditMode();
	}
}
