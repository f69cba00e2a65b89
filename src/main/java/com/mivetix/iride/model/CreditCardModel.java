/*
 * Holds one saved card's ID, masked number, type code, expiry and ZIP, read from a JSON object and
 * usable as a serializable list item. Cards sort by ID and map their type code to a logo drawable.
 * The two ways to build one differ on bad input: the public constructor keeps a partly filled
 * card, while fromJSON returns null.
 */
package com.mivetix.iride.model;

import android.view.LayoutInflater;
import android.view.View;

import com.mivetix.iride.R;
import com.mivetix.iride.interfaces.Item;

import java.io.Serializable;

import org.json.JSONObject;

public class CreditCardModel implements Item, Comparable<CreditCardModel>,Serializable {

    public static final String VISA = "VS";
    public static final String MASTER_CARD = "MC";
    public static final String AMERICAN_EXPRESS = "AE";
    public static final String DISCOVER = "DC";
    private static final String CC_ID = "CCID";
    private static final String MASK_CC_NUMBER = "MaskCCNumber";
    private static final String TYPE = "Type";
    private static final String EXP_DATE = "ExpDate";
	private static final String CC_ZIP = "CCZip";

    private static final long serialVersionUID = 1L;
	private String mCardID;
	private String mCardNumber;
	private String mCardType;
	private String mExpDate;
	private String mZipCode;

	private CreditCardModel(){}

	/**
	 * Reads the keys in order. On the first missing one it prints a stack trace and leaves that
	 * field and all later ones null.
	 */
	public CreditCardModel(JSONObject jCard){
        try {
            mCardID = jCard.getString(CC_ID);
            mCardNumber = jCard.getString(MASK_CC_NUMBER);
            mCardType = jCard.getString(TYPE);
            mExpDate = jCard.getString(EXP_DATE);
            mZipCode = jCard.getString(CC_ZIP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if any of the five keys is missing, so callers get either a full card or
     * nothing.
     */
    public static CreditCardModel fromJSON(JSONObject json){
        try {
            CreditCardModel model = new CreditCardModel();
            model.mCardID = json.getString(CC_ID);
            model.mCardNumber = json.getString(MASK_CC_NUMBER);
            model.mCardType = json.getString(TYPE);
            model.mExpDate = json.getString(EXP_DATE);
            model.mZipCode = json.getString(CC_ZIP);
            return model;
        }catch (Exception e){
            return null;
        }
    }

	public String getCardID() {
		return mCardID;
	}

	public String getCardNumber() {
		return mCardNumber;
	}

	public String getCardType() {
		return mCardType;
	}

	public String getExpDate() {
		return mExpDate;
	}

	public String getZipCode() {
		return mZipCode;
	}

    public int getCardImageID(){
        // Upper-casing lets mc match MC, and a null type throws here. Any unmatched code, VS
        // included, falls through to the Visa logo.
        final String type = mCardType.toUpperCase();
        if(type.equals(MASTER_CARD)){
            return R.drawable.master_card_logo;
        }
        else if(type.equals(AMERICAN_EXPRESS)){
            return R.drawable.american_express_logo;
        }
        else if(type.equals(DISCOVER)){
            return R.drawable.discover_logo;
        }else{
            return R.drawable.visa_logo;
        }
    }

    @Override
    public int compareTo(CreditCardModel another) {
        // Plain string order on the IDs, so 10 sorts before 9; a null ID on either side throws.
        return this.mCardID.compareTo(another.mCardID);
    }

    @Override
    public String toString() {
        return "CreditCardModel{" +
                "mCardID='" + mCardID + '\'' +
                ", mCardNumber='" + mCardNumber + '\'' +
                ", mCardType='" + mCardType + '\'' +
                ", mExpDate='" + mExpDate + '\'' +
                ", mZipCode='" + mZipCode + '\'' +
                '}';
    }

    @Override
    public View getView(LayoutInflater infl) {
        return null;
    }
}
