/*
 * Binds each vehicle type in a JSONArray to a row showing an uppercased description label and a
 * vehicle image, with a "tap to change" badge on the selected position only. getView inflates a
 * new row and records its holder in holders, so onParentItemClick can later reach the row last
 * bound at a position. The selected position lives in positionForTapToChange: updateVehicleType
 * changes it, tells the owning fragment, and forces a rebind. setCarImage and setTapToChangeButton
 * work on the shared holder field, so they must run right after that field is pointed at the
 * intended row.
 */
package com.mivetix.iride.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivetix.iride.R;
import com.mivetix.iride.fragments.NewRideFragment;
import com.mivetix.iride.helper.RoundedImageView;
import com.mivetix.iride.model.ServiceType;
import com.mivetix.iride.model.VehicleType;
import com.mivetix.iride.runtime.VehicleFilter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * List adapter for vehicle types held in a JSONArray. It keeps the holder of each position's row as
 * last bound, and the click method acts on the row at the position it is given.
 */
public class CarListItemAdapter extends BaseAdapter {

	Context context;
	JSONArray vehicleTypes;
	Fragment fragment;
	ArrayList<String> carDescriptionStrArr,carTypeStrArr;
	int lengthOfListItem = 0, serviceID, positionForTapToChange = 0, positionOfItem = 0;
	ViewHolder holder;
	ViewHolder[] holders;
	String type = "",description = "";
	Animation animation;

	/**
	 * The row count and the holders array are both fixed at the array's length here, so later
	 * changes to vehicleTypes are not reflected.
	 */
	public CarListItemAdapter(Context context, JSONArray vehicleTypes, Fragment fragment, int serviceID) {
		this.context = context;
		this.vehicleTypes = vehicleTypes;
		this.fragment = fragment;
		lengthOfListItem = vehicleTypes.length();
		carTypeStrArr = new ArrayList<String>();
		carDescriptionStrArr = new ArrayList<String>();
		positionForTapToChange = 0;
		this.serviceID = serviceID;
		holders = new ViewHolder[lengthOfListItem];
		animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_slow);
	}

	@Override
	public int getCount() {
		return lengthOfListItem;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A fresh row is inflated on every call; the recycled view passed in is ignored.
		view = inflater.inflate(R.layout.row_car_items, null);

		holder = new ViewHolder();
		holders[position] = holder;

		positionOfItem = position;

		//Initialized layout variable from xml.
		holder.taxiLogo = (RoundedImageView) view.findViewById(R.id.taxiLogo);
		holder.taxiType = (TextView) view.findViewById(R.id.taxiType);
		holder.tapToChange = (TextView) view.findViewById(R.id.tapToChange);
		holder.parentLayout = (RelativeLayout) view.findViewById(R.id.parentLayout);

		try {
			holder.tapToChange.setVisibility(View.GONE);
			// Service 3 gets the large backgrounds and a wider logo margin (dim_19 instead of
			// dim_15).
			if (serviceID == 3) {
				holder.taxiType.setBackgroundResource(R.drawable.service_type_bg_large);
				holder.tapToChange.setBackgroundResource(R.drawable.tap_to_change_bg_large);
				((ViewGroup.MarginLayoutParams) holder.taxiLogo.getLayoutParams()).setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.dim_19), 0);
			} else {
				holder.taxiType.setBackgroundResource(R.drawable.service_type_bg);
				holder.tapToChange.setBackgroundResource(R.drawable.tap_to_change_bg);
				((ViewGroup.MarginLayoutParams) holder.taxiLogo.getLayoutParams()).setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.dim_15), 0);
			}
			// Both strings are uppercased so that setCarImage can match its uppercase cases.
			type = vehicleTypes.getJSONObject(position).getString("Type").toUpperCase();
			description = vehicleTypes.getJSONObject(position).getString("Description").toUpperCase();

			//Vehicle description label
			if (description!=null && description.length()>0) {
				// Descriptions are added once each, in first-seen order; the row shows its own.
				if (!carDescriptionStrArr.contains(description)) {
					carDescriptionStrArr.add(description);
				}
				String desc = description;
				holder.taxiType.setText(desc);
				// Long labels, 12 or more characters after trimming, drop to 13dp text.
				if (desc.trim().length()>=12) {
					holder.taxiType.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13f);
				}
				Typeface myTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Myriad-Pro-Bold.ttf");
				holder.taxiType.setTypeface(myTypeFace);
			}
			if (type != null && type.length()>0) {
				carTypeStrArr.add(type);
				// This must follow the assignment of holder above, because setCarImage writes to
				// the holder field rather than a parameter.
				setCarImage(type.trim().toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(ArrayIndexOutOfBoundsException e){
			e.printStackTrace();
		}

		//Display the Tap to Change button on the selected item only.
		if (positionForTapToChange == position) {
			holder.tapToChange.setVisibility(View.VISIBLE);
			setTapToChangeButton();
		} else {
			holder.tapToChange.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Picks the drawable for an uppercased, trimmed type, so JSON "suv" arrives as "SUV" and gets
	 * the suv image. Any unmatched type gets the default image with a white border.
	 */
	private void setCarImage(String carType) {
		switch (carType) {
			case "MINIVAN":
				holder.taxiLogo.setImageResource(R.drawable.minivan);
				break;
			case "SUV":
				holder.taxiLogo.setImageResource(R.drawable.suv);
				break;
			case "SEDAN":
				holder.taxiLogo.setImageResource(R.drawable.sedan);
				break;
			case "LUXURY SEDAN":
				holder.taxiLogo.setImageResource(R.drawable.vip);
				break;
			default:
				holder.taxiLogo.setImageResource(R.drawable.default_vehicle);
				holder.taxiLogo.setBorderColor(fragment.getResources().getColor(R.color.white));
		}
	}

	static class ViewHolder {
		RoundedImageView taxiLogo;
		TextView taxiType, tapToChange;
		RelativeLayout  parentLayout;
	}

	/**
	 * Acts on the row bound last at the position. A fresh animation is loaded so that the delayed
	 * fade starts again.
	 */
	public void onParentItemClick(int position) {
		holder = holders[position];
		if (positionForTapToChange == position) {
			holder.tapToChange.setVisibility(View.VISIBLE);
			animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_slow);
			setTapToChangeButton();
		} else {
			holder.tapToChange.setVisibility(View.GONE);
		}
	}

	/**
	 * Both positions index into the arrays from VehicleFilter and must be in range. The fragment
	 * must be a NewRideFragment or the cast fails. notifyDataSetChanged then rebinds every row so
	 * the badge moves to the new position.
	 */
	public void updateVehicleType(int serviceTypePosition, int vehicleTypePosition) {
		positionForTapToChange = vehicleTypePosition;
		ServiceType serviceType = VehicleFilter.getServiceTypes()[serviceTypePosition];
		VehicleType vehicleType = serviceType.getVehicleTypes()[vehicleTypePosition];
		((NewRideFragment) fragment).updateLabel(serviceType, vehicleType);
		notifyDataSetChanged();
	}

	/**
	 * Works on whichever row the holder field points to at the time of the call.
	 */
	public void setTapToChangeButton() {
		//Fade out the Tap to Change button after a delay.
		animation.setStartOffset(5000);
		animation.setFillAfter(true);
		holder.tapToChange.setAnimation(animation);
	}
}
