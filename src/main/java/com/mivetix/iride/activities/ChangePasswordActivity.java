/*
 * Lets a signed-in user change the stored password. The save button runs updatePassword, which
 * checks length and confirmation, then compares the entered current password with the one held by
 * SessionManager before sending the update. On success the new password replaces the session copy
 * and an alert closes the screen. The activity is also on the global event bus for the whole of
 * its life, so updatePasswordIncoming handles an UpdatePasswordResponse in the same way. A
 * progress indicator is shown before the server call and dismissed on each outcome path.
 */
package com.mivetix.iride.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.squareup.otto.Subscribe;
import com.mivetix.iride.R;
import com.mivetix.iride.events.GlobalEventBus;
import com.mivetix.iride.events.MainThreadEventBus;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.UpdatePasswordResponse;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.SessionManager;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;

import org.json.JSONObject;

public class ChangePasswordActivity extends SherlockActivity
{
	private static final String TAG = "iRide Change Password";
	private Context mContext;

	private EditText textCurrentPassword;
	private EditText textNewPassword;
	private EditText textConfirmPassword;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registering makes the @Subscribe method receive events on the main thread; onDestroy
		// undoes it.
		new MainThreadEventBus(GlobalEventBus.getInstance()).register(this);
		mContext = this;

		setContentView(R.layout.activity_change_password);

		View header = getLayoutInflater().inflate(R.layout.back_header, null);

		ImageButton backTo = (ImageButton) header.findViewById(R.id.btn_list);
		backTo.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Utils.hideKeyboard(mContext,v);
				finish();
			}
		});

		ImageButton rightButton = (ImageButton) header.findViewById(R.id.buttonExtra);
		// The shared back header hides this button by default here; it is turned into the save
		// action.
		if (rightButton.getVisibility() == View.INVISIBLE) {
			rightButton.setVisibility(View.VISIBLE);
		}
		rightButton.setImageResource(R.drawable.ico_save);
		rightButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updatePassword();
			}
		});

		LinearLayout layoutButton = (LinearLayout) header.findViewById(R.id.layoutButton);
		layoutButton.setVisibility(View.VISIBLE);

		textCurrentPassword  = (EditText) findViewById(R.id.text_current_password);
		textNewPassword      = (EditText) findViewById(R.id.text_new_password);
		textConfirmPassword  = (EditText) findViewById(R.id.text_confirm_password);

		FormHelper.setFormHeader(getSupportActionBar(), header);
		Utils.setFontForAllView((ViewGroup)getWindow().getDecorView());
	}

	@Override
	protected void onDestroy() {
		new MainThreadEventBus(GlobalEventBus.getInstance()).unregister(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.hideKeyboard(mContext,textCurrentPassword);
		finish();
	}

	/**
	 * On success the session takes the text now in the new-password field, which the user may have
	 * edited since sending.
	 */
	@Subscribe public void updatePasswordIncoming(UpdatePasswordResponse result) {
		SessionManager session = new SessionManager(mContext);

		if (result.isSuccessfulUpdate()){
			session.setPassword(FormHelper.textFromEdit(textNewPassword));

			ProgressService.dismissProgress("cpapi1");
			FormHelper.alert(mContext, "Password Changed", "Your password has been changed", new Runnable() {
				@Override
				public void run() {
					Utils.hideKeyboard(mContext,textCurrentPassword);
					finish();
				}
			});
		} else {
			ProgressService.dismissProgress("cpapi2");
			FormHelper.alert(mContext, "Error changing password");
		}
	}

	/**
	 * Checks run in this order: password validity, new equals confirmation, then current password
	 * equals the session copy; only after all three does a request go out.
	 */
	private void updatePassword() {
		String old_password = FormHelper.textFromEdit(textCurrentPassword);
		final String password = FormHelper.textFromEdit(textNewPassword);
		String confirm      = FormHelper.textFromEdit(textConfirmPassword);

		if (FormHelper.isPasswordValid(password)) {

			if (password.equals(confirm)) {


				// Shown before the stored-password comparison, so the branch that fails that check
				// must dismiss it itself.
				ProgressService.showProgress(mContext, "Changing password...");
				final SessionManager session = new SessionManager(mContext);
			    String email = session.getEmail();
			    String old_stored_password = session.getPassword();

				// Compares with the locally stored copy, so no request is sent if the entered
				// current password differs.
				if (old_stored_password.equals(old_password)) {

					TransportationJsonClientUsage.updatePassword(mContext, password,
							new TransportationJsonResponseHandler.TransportationCallback() {
								@Override
								public void onSuccess(JSONObject data) {
									session.setPassword(password);
									ProgressService.dismissProgress("cpa1");
									FormHelper.alert(mContext, "Password Changed",
											"Your password has been changed",
											new Runnable() {
												@Override
												public void run() {
													Utils.hideKeyboard(mContext, textCurrentPassword);
													finish();
												}
											});
								}

								@Override
								public void onFailure(String error) {
									ProgressService.dismissProgress("cpa2");
									FormHelper.alert(mContext, error);
								}

								// Runs after the call completes, dismissing progress once more
								// whatever the result.
								@Override
								public void onFinish() {
									super.onFinish();
									ProgressService.dismissProgress("140");
								}
					});
				} else {
					ProgressService.dismissProgress("cpa3");
					FormHelper.alert(mContext, "Passwords do not match");
				}
			} else {
				FormHelper.alert(mContext, "Passwords do not match");
			}
		} else {
			FormHelper.alert(mContext, "Password must be at least 6 characters");
		}
	}

}
