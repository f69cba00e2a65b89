/*
 * Shows the assigned driver's details for a ride. getFragmentView inflates the layout and keeps
 * its views in fields. updateStatus later fills those views from an IRideRide, so it needs
 * getFragmentView to have run first. It leaves every view untouched until the ride has a driver.
 * The call button opens the dialer, and the driver photo is loaded through ImageLoader from a URL
 * built from the resource base, the image path and the current access token.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.model.IRideRide;
import com.mivetix.iride.res.IRideResources;

@Deprecated
public class StatusCarInfoFragment extends RideStatusFragment {

	private TextView textFirstName;
	private TextView textLastName;
	private TextView textConfirmationNumber;
	private TextView textCarNumber;
	private TextView textLicensePlate;
	private TextView textFromAddress;
	private TextView textToAddress;
	private TextView textFromAddressLabel;
	private TextView textToAddressLabel;
	private Button buttonPhone;
	private ImageView imageDriver;
	private Context mContext;

	@Override
	public View getFragmentView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		// With a null parent the root's layout attributes are not resolved against the container.
		// The view is attached by the caller of getFragmentView.
		View mView = inflater.inflate(R.layout.fragment_status_car_info, null);

		mContext = getActivity();
		textFromAddressLabel = (TextView) mView.findViewById(R.id.textPickupAddressLabel);
		textToAddressLabel = (TextView) mView.findViewById(R.id.textDestinationLabel);
		textFromAddress = (TextView) mView.findViewById(R.id.textPickupAddress);
		textToAddress = (TextView) mView.findViewById(R.id.textDestination);
		textFirstName = (TextView) mView.findViewById(R.id.textFirstName);
		textLastName = (TextView) mView.findViewById(R.id.textLastName);
		textConfirmationNumber = (TextView) mView.findViewById(R.id.textConfirmation);
		textCarNumber = (TextView) mView.findViewById(R.id.textCarNumber);
		textLicensePlate = (TextView) mView.findViewById(R.id.textLicensePlate);
		buttonPhone = (Button) mView.findViewById(R.id.buttonCall);
		imageDriver = (ImageView) mView.findViewById(R.id.imageDriverInfo);

		// Runs after every lookup so the app font reaches all the views found above, labels
		// included.
		Utils.setFontForAllView((ViewGroup) mView);
		return mView;
	}

	@Override
	public void updateStatus(IRideRide ride) {
		// With no driver this method changes nothing, so the views keep their layout defaults or
		// the values from an earlier call.
		if(ride.getDriver() != null){
			textFirstName.setText(ride.getDriver().getFirstName());
			textLastName.setText(ride.getDriver().getLastName());
			textConfirmationNumber.setText(ride.getAffiliateConfirmationNumber());
			textCarNumber.setText(ride.getDriver().getCarNumber());
			textLicensePlate.setText(ride.getDriver().getLicensePlate());

			// An empty number counts like null. The button is then disabled and made INVISIBLE,
			// which keeps its space in the layout. The click listener reads the driver's number
			// again at click time rather than using the value checked here.
			if(ride.getDriver().getPhoneNumber() != null && ride.getDriver().getPhoneNumber().length() > 0){
				buttonPhone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String uri = "tel:" + ride.getDriver().getPhoneNumber();
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse(uri));
						startActivity(intent);
					}
				});
			}else{
				buttonPhone.setEnabled(false);
				buttonPhone.setVisibility(View.INVISIBLE);
			}

			if(ride.getPickupLocation() != null){
				textFromAddress.setText(ride.getPickupLocation().getAddressLine(0));
			}else{
				textFromAddressLabel.setVisibility(View.INVISIBLE);
			}

			if(ride.getDestinationLocation() != null){
				textToAddress.setText(ride.getDestinationLocation().getAddressLine(0));
			}else{
				textToAddressLabel.setVisibility(View.INVISIBLE);
			}

			if(ride.getDriver().getImagePath() != null && ride.getDriver().getImagePath().length() > 0){
				// The URL is the driver image base for this context, then the image path appended
				// directly, then an access_token query parameter taken from Global.authorizeModel
				// at the time of this call.
				String imagePath = IRideResources.getDriverImageURL(mContext) + ride.getDriver().getImagePath()+"?access_token="+Global.authorizeModel.getAccessToken();
				// Memory and disc caching let repeated status updates reuse the downloaded photo
				// instead of fetching it again.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory()
						.cacheOnDisc()
						.build();
				ImageLoader.getInstance().displayImage(imagePath, imageDriver, options);
			}
		}
	}
}
