/*
 * Holds the payment types this instance accepts and the default one, both loaded by readFromConfig
 * from a configuration object and then read through static getters. The PaymentTypeEntity enum
 * fixes the known types, each with a display name and a numeric ID, and config entries are matched
 * to it by ID. ConsumerSession asks getDefaultPaymentType to decide whether its stored credit card
 * applies.
 */
package com.mivetix.iride.runtime;

import com.mivetix.iride.helper.Console;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * This is a Singleton to store the available payment types of this instance
 */
public class PaymentType {
	/** key for PaymentTypes JSONObject */
	private final static String PAYMENT_TYPES = "PaymentTypes";
	/** key for default payment type JSONObject */
	private final static String DEFAULT_PAYMENT_TYPE = "DefaultPaymentType";

	private final static String INVOICE_NAME = "Invoice";
	private final static String CREDIT_CARD_NAME = "CreditCard";
	private final static String CASH_NAME = "Cash";
	private final static String EXTERNAL_NAME = "Please Submit Payment in Car";

	private final static int INVOICE_ID = 1;
	private final static int CREDIT_CARD_ID = 2;
	private final static int CASH_ID = 3;
	private final static int EXTERNAL_ID = 4;



	public enum PaymentTypeEntity {
		INVOICE(INVOICE_NAME, INVOICE_ID),
		CREDIT_CARD(CREDIT_CARD_NAME, CREDIT_CARD_ID),
		CASH(CASH_NAME, CASH_ID),
		EXTERNAL(EXTERNAL_NAME, EXTERNAL_ID);

		private String mName;
		private int mID;

		PaymentTypeEntity(String name, int id) {
			mName = name;
			mID = id;
		}

		public String getName() {
			return mName;
		}

		public int getID() {
			return mID;
		}
		/**
		 * Parses id as an int and returns the entity with that ID, or null for a null or unmatched
		 * id; a non-numeric id throws NumberFormatException. Example: "2" gives CREDIT_CARD, "9"
		 * gives null.
		 */
		public static PaymentTypeEntity fromID(String id) {
			if(id != null) {
				for(PaymentTypeEntity type : values()) {
					if(Integer.parseInt(id) == type.mID) {
						return type;
					}
				}
			}
			return null;
		}

		/**
		 * Exact, case-sensitive match on the names above: "Cash" gives CASH, "cash" gives null.
		 */
		public static PaymentTypeEntity fromName(String name) {
			if(name != null) {
				for(PaymentTypeEntity type : values()) {
					if(name.equals(type.mName)) {
						return type;
					}
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return "PaymentTypeEntity{" +
					"mName='" + mName + '\'' +
					", mID=" + mID +
					'}';
		}
	}

	private static PaymentTypeEntity mDefaultPaymentTypeEntity;
	private static ArrayList<PaymentTypeEntity> mPaymentTypeEntities;

	/**
	 * Creates the list lazily, so getPaymentTypes returns an empty array instead of failing before
	 * any config has been read.
	 */
	private static ArrayList<PaymentTypeEntity> getList() {
		if(mPaymentTypeEntities == null) {
			mPaymentTypeEntities = new ArrayList<>();
		}
		return mPaymentTypeEntities;
	}

	/**
	 * The list is replaced before parsing, so if a later step throws, this returns false and keeps
	 * whatever was set so far. The contains check drops a type reached by more than one key, e.g.
	 * "2" and "02" both give CREDIT_CARD.
	 */
	public static boolean readFromConfig(JSONObject jsonObject) {
		try {
			mPaymentTypeEntities = new ArrayList<>();
			mDefaultPaymentTypeEntity = PaymentTypeEntity.fromID(jsonObject.getString(DEFAULT_PAYMENT_TYPE));
			JSONObject temp = jsonObject.getJSONObject(PAYMENT_TYPES);
			Iterator<String> keys = temp.keys();
			PaymentTypeEntity type;
			while(keys.hasNext()) {
				String key = keys.next();
				// Unknown keys give null, which is left out.
				type = PaymentTypeEntity.fromID(key);
				if(type != null && !mPaymentTypeEntities.contains(type)) {
					mPaymentTypeEntities.add(type);
				}
			}
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean canUsedCreditCard() {
		for(PaymentTypeEntity type : mPaymentTypeEntities) {
			if(type == PaymentTypeEntity.CREDIT_CARD) {
				return true;
			}
		}
		return false;
	}

	public static PaymentTypeEntity[] getPaymentTypes() {
		ArrayList<PaymentTypeEntity> temp = getList();
		return temp.toArray(new PaymentTypeEntity[temp.size()]);
	}

	public static PaymentTypeEntity getDefaultPaymentType() {
		return mDefaultPaymentTypeEntity;
	}

	/**
	 * type.getID() is called for the log before storing, so type must not be null.
	 */
	public static void setDefaultPaymentType(PaymentTypeEntity type, String from) {
		Console.wtf("PAYMENTTYPES", "set default to "+ type.getID()+" from "+from);
		mDefaultPaymentTypeEntity = type;
	}
}
