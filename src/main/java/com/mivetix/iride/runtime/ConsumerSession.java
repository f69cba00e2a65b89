package com.mivetix.iride.runtime;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.model.CreditCardModel;
import com.mivetix.iride.model.PickUpPointModel;

import java.util.ArrayList;

/**
 * Internal consumer session that stores in-app session information
 */
public class ConsumerSession {
	/** Debug TAG */
	private static final String TAG = "Consumer Session";
	/** address for selected pickup location */
	private static Address mPickupLocation;
	/** Address for selected destination */
	public static Address mDestinationLocation;
	/** Temporary confirmation number*/
	private static String mConfirmationNumber;
	/** Default credit card model */
	private static CreditCardModel mDefaultCreditCardModel;
	/** An arrayList of recently used addresses */
	public static ArrayList<Address> mRecentAddresses;
	/** An arrayList of frequently used addresses */
	public static ArrayList<Address> mFrequentAddresses;
	/** The currently selected pick up point */
	public static PickUpPointModel mSelectedPickUpPointModel;
	
	public static String mPromoCode;
	public static String mPromoMessage;

	/**
	 * Private constructor to prevent instantiation of this class
	 */
	private ConsumerSession() {}
	
	/**
	 * Get the currently selected pickup location
	 * @return Address
	 */
	public static Address getmPickupLocation() {
		return mPickupLocation;
	}
	/**
	 * Set the new pickup location; unless set from "addressActivity1", the selected pick up point overrides its address line and coordinates
	 * @param mPickupLocation Address
	 * @param from String caller description for logging
	 */
	public static void setmPickupLocation(Address mPickupLocation, String from) {
		// Only the "addressActivity1" caller keeps its own address line and coordinates; every
		// other caller has them replaced by the selected pick up point.
		if(!"addressActivity1".equals(from)) {
			PickUpPointModel tmp = mSelectedPickUpPointModel;
			if(tmp != null && mPickupLocation != null) {
				// This changes the Address object passed in, so the caller's instance is altered
				// too.
				mPickupLocation.setAddressLine(0, tmp.getName());
				LatLng gpos = tmp.getLocation();
				// Assumes a non-null point has a non-null location; otherwise this throws
				// NullPointerException.
				mPickupLocation.setLatitude(gpos.latitude);
				mPickupLocation.setLongitude(gpos.longitude);
			}	
		}
		ConsumerSession.mPickupLocation = mPickupLocation;
		// Logging a null location throws here and is only printed, so the assignment above still
		// takes effect.
		try {
			Console.wtf(TAG, "pickup location set from "+from+" to "+mPickupLocation.toString());
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void setSelectedPickUpPointModel(PickUpPointModel model) {
		mSelectedPickUpPointModel = model;
	}
	
	public static PickUpPointModel getSelectedPickUpPointModel() {
		return mSelectedPickUpPointModel;
	}

	/**
	 * Gets mConfirmationNumber
	 */
	public static String getConfirmationNumber() {
		return mConfirmationNumber;
	}/**
	 * Sets mConfirmationNumber
	 */
	public static void setConfirmationNumber(String confirmationNumber) {
		mConfirmationNumber = confirmationNumber;
	}
	/**
	 * Sets mConfirmationNumber to null
	 */
	public static void removeConfirmationNumber(){
		mConfirmationNumber = null;
	}
	/**
	 * Gets the card id of the default credit card model
	 */
	public static String getDefaultCreditCardID() {
		CreditCardModel creditCard = getDefaultCreditCardModel();
		if(creditCard != null) {
			return creditCard.getCardID();
		}
		return null;
	}
	/**
	 * Sets mDefaultCreditCardModel to null
	 */
	public static void removeDefaultCreditCard(){
		mDefaultCreditCardModel = null;
	}
	public static CreditCardModel getDefaultCreditCardModel() {
		// The stored card is returned only while credit card is the default payment type;
		// otherwise null comes back even though the card stays stored.
		PaymentType.PaymentTypeEntity defaultPayment = PaymentType.getDefaultPaymentType();
		if(defaultPayment == PaymentType.PaymentTypeEntity.CREDIT_CARD) {
			return mDefaultCreditCardModel;
		}else {
			return null;
		}
	}
	
	/**
	 * Sets mDefaultCreditCardModel
	 */
	public static void setDefaultCreditCard(CreditCardModel creditCardModel) {
		mDefaultCreditCardModel = creditCardModel;
	}

	/**
	 * Clears the session
	 */
	public static void clearConsumerSession() {
		// The default card, recent and frequent addresses, pick up point and promo fields are kept
		// across a clear.
		mConfirmationNumber = null;
		mPickupLocation = null;
		mDestinationLocation = null;
	}

	
}
