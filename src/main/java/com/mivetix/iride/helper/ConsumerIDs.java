/*
 * Holds app-wide identifiers and company contact details in static fields, loading each from
 * string resources the first time it is read unless an update call has already set it. The account
 * ID is also persisted to an internal-storage file named after the app, and reads prefer that file
 * over memory. The string update methods ignore null or empty input, so a value set through them
 * can only be replaced by another non-empty value. The blackout date lists and the selected date
 * are plain shared slots with no loading logic.
 */
package com.mivetix.iride.helper;

import android.content.Context;

import com.mivetix.iride.R;
import com.mivetix.iride.application.IRideApplication;
import com.mivetix.iride.model.BlackoutDateModel;
import com.mivetix.iride.res.ResourcesStorage;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.LinkedList;

public class ConsumerIDs {
	
	private static String mAccountID;
	
	private static String mCustomerID;
	
	private static String mCompanyID;
	
	/**
	 * Cached resource default, kept apart from mAccountID, which may hold an updated ID.
	 */
	private static String mDefaultAccountID;
	
	private static String mCompanyPhone;
	private static String mCompanyEmail;
	private static String mCompanyTermsURL;
	
	private static LinkedList<BlackoutDateModel> mBlackoutdates;
	private static LinkedList<BlackoutDateModel> mBlackoutdatesBackup;

	
	/**
	 * Shared mutable date with no accessors; any caller may read or replace it.
	 */
	public static GregorianCalendar mSelectedDate = null;
	
	private ConsumerIDs() {}
	
	public static String getDefaultAccountID(Context context) {
		if(mDefaultAccountID == null) {
			mDefaultAccountID = ResourcesStorage.getString(context, R.string.account_id);
		}
		return mDefaultAccountID;
		
	}
	
	/**
	 * Returns the ID from the persisted file when it exists, re-reading the file on every call
	 * without caching it; if the file is absent or reading fails, returns the in-memory ID,
	 * seeding it from the resource default when unset.
	 */
	public static String getAccountID(Context context) {
			// The account id is persisted in internal storage; fall back to the resource default
			if(Utils.checkForFile(context, ResourcesStorage.getString(IRideApplication.getContext(), R.string.app_name) + "_accountID.txt") == true){
				
				try {
					return Utils.returnInternalStorageInfo(context, ResourcesStorage.getString(IRideApplication.getContext(), R.string.app_name) + "_accountID.txt");
				} catch (IOException e) {
					e.printStackTrace();
					if(mAccountID == null) {
						Console.wtf("ConsumerIDs", "account id was null, using default");
						mAccountID = ResourcesStorage.getString(context, R.string.account_id);
					}
		
					return mAccountID;
				}
			}
			else{
				if(mAccountID == null) {
					Console.wtf("ConsumerIDs", "account id was null, using default");
					mAccountID = ResourcesStorage.getString(context, R.string.account_id);
				}
	
			return mAccountID;
			}
	}
	
	public static String getCompanyID(Context context) {
		//if null get from resources
		if(mCompanyID == null) {
			mCompanyID = ResourcesStorage.getString(context, R.string.company_id);
		}
		return mCompanyID;
	}
	
	public static String getCompanyPhone(Context context) {
		if(mCompanyPhone == null) {
			mCompanyPhone = ResourcesStorage.getString(context, R.string.company_phone);
		}
		return mCompanyPhone;
	}
	
	public static String getCompanyEmail(Context context) {
		if(mCompanyEmail == null) {
			mCompanyEmail = ResourcesStorage.getString(context, R.string.company_email);
		}
		return mCompanyEmail;
	}
	
	public static String getCompanyTermsURL(Context context) {
		if(mCompanyTermsURL == null) {
			mCompanyTermsURL = ResourcesStorage.getString(context, R.string.legal_path);
		}
		
		if(Utils.notNullNotEmpty(mCompanyTermsURL)) {
			return mCompanyTermsURL;
		} else {
			return ResourcesStorage.getString(context, R.string.legal_path);
		}	
	}
	
	public static String getmCustomerID() {
		return mCustomerID;
	}
	
	/**
	 * Updates both memory and the file, so later getAccountID calls, which prefer the file, return
	 * this ID.
	 */
	public static void updateAccountID(String id) {
		if(id != null && id.length() > 0) {
			Console.wtf("ConsumerIDs", "updating to account " + id);
			mAccountID = id;
			// Only a NullPointerException from the write is caught; the in-memory ID is already
			// updated, so this process keeps using it even if the file was not written.
			try {
				Utils.writeIntoInternalStorage(IRideApplication.getContext(), ResourcesStorage.getString(IRideApplication.getContext(), R.string.app_name) + "_accountID.txt", id);
			} catch (NullPointerException e) {
				e.printStackTrace();
				Console.wtf("ConsumerIDs", "problem writing account id.");
			}
		}
	}
	
	public static void updateCustomerID(String id) {
		if(id != null && id.length() > 0) {
			mCustomerID = id;
		}
	}
	
	public static void updateCompanyID(String id) {
		if(id != null && id.length() > 0) {
			mCompanyID = id;
		}
	}
	
	public static LinkedList<BlackoutDateModel> getmBlackoutdatesBackup() {
		return mBlackoutdatesBackup;
	}

	/**
	 * Stores the caller's list reference as given, so later changes the caller makes to that list
	 * are visible through the getter.
	 */
	public static void setmBlackoutdatesBackup(
			LinkedList<BlackoutDateModel> mBlackoutdatesBackup) {
		ConsumerIDs.mBlackoutdatesBackup = mBlackoutdatesBackup;
	}

	public static void updateCompanyEmail(String email) {
		if(email != null && email.length() > 0) {
			mCompanyEmail = email;
		}
	}
	
	public static void updateCompanyPhone(String phone) {
		if(phone != null && phone.length() > 0) {
			mCompanyPhone = phone;
		}
	}
	
	public static void updateCompanyTermsURL(String url) {
		if(url != null && url.length() > 0) {
			mCompanyTermsURL = url;
		}
	}
	
	public static LinkedList<BlackoutDateModel> getmBlackoutdates() {
		return mBlackoutdates;
	}

	public static void setmBlackoutdates(
			LinkedList<BlackoutDateModel> linkedList) {
		Console.wtf("ConsumerIDS", "setBlackoutDates");
		mBlackoutdates = linkedList;
	}
}
