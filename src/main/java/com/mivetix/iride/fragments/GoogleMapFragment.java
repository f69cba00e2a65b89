/*
 * Shows a map and, once its activity exists, checks whether the Google Maps app is installed. If
 * it is and the map is ready, the map goes to the CreateAction given to getInstance. Otherwise a
 * dialog that cannot be cancelled offers the store listing, closing the activity on the way.
 */
package com.mivetix.iride.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.mivetix.iride.map.SherlockMapFragment;

public class GoogleMapFragment extends SherlockMapFragment {

	private static final String TAG = "Google Map Fragment";

	private static final String GOOGLE_MAPS_MARKET_URL = "market://details?id=com.google.android.apps.maps";
	private static final String GOOGLE_MAPS_APPLICATION_PACKAGE = "com.google.android.apps.maps";

	/**
	 * Set only by the private constructor through getInstance, so an instance built with the
	 * no-argument constructor keeps it null and the map callback is skipped.
	 */
	private CreateAction mCreateAction;

	/**
	 * Android recreates fragments through a public no-argument constructor; such an instance
	 * carries no CreateAction.
	 */
	public GoogleMapFragment() {
	}

	/**
	 * Lint flags fragments with non-default constructors; the check is suppressed because
	 * instances come from getInstance.
	 */
	@SuppressLint("ValidFragment")
	private GoogleMapFragment(CreateAction createAction) {
		this();
		mCreateAction = createAction;
	}

	public interface CreateAction {
		public void onCreate(GoogleMap googleMap);
	}

	private static void checkGoogleMaps(GoogleMapFragment fragment) {

		final FragmentActivity activity = fragment.getActivity();
		if (isGoogleMapsInstalled(activity)) {

			final GoogleMap map = fragment.getMap();

			// getMap can return null when the map is not ready; the callback is then simply not
			// called.
			if (map != null) {

				final CreateAction createAction = fragment.mCreateAction;
				if (createAction != null) {
					createAction.onCreate(map);
				}
			}
		} else {

			// google maps does not seem to be installed. prompt the user
			showInstallDialog(activity);
		}
	}

	private static void showInstallDialog(Activity activity) {

		// show an alert dialog to the user
		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle("Google Maps Missing!");
		dialog.setMessage("Google Maps is required for this application to run. Please restart your phone after installing.");
		// Not cancellable, so the Install button is the only way to close it.
		dialog.setCancelable(false);
		dialog.setPositiveButton("Install", getInstallAction(activity));
		dialog.create().show();
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for an absent package; any exception here
	 * counts as not installed.
	 */
	private static boolean isGoogleMapsInstalled(Activity activity) {
		try {
			activity.getPackageManager().getApplicationInfo(GOOGLE_MAPS_APPLICATION_PACKAGE, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static DialogInterface.OnClickListener getInstallAction(final Activity activity) {

		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// tell the Google play store to install maps for the user
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_MAPS_MARKET_URL));
				// The activity is finished before the store is opened, so returning from the store
				// does not land back on the map screen.
				activity.finish();
				activity.startActivity(intent);
			}
		};
	}

	public static GoogleMapFragment getInstance(final CreateAction createAction) {

		return new GoogleMapFragment(createAction);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs only after the activity is attached, so getActivity in checkGoogleMaps is not null
		// here.
		checkGoogleMaps(this);
	}
}
