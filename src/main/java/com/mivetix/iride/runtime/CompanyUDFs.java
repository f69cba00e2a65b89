package com.mivetix.iride.runtime;

import com.mivetix.iride.activities.udf.AccountUDFActivity;
import com.mivetix.iride.model.AccountUDFModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton for storing and retrieving AccountUDFModels
 */
public class CompanyUDFs {
	/** Key for the JSONArray of UDFs */
	private static final String COMPANY_UDF = "CompanyUDFs";
	/** Key for the UDF id value */
	private static final String ID = "ID";
	/** Key for the UDF string value */
	private static final String VALUE = "Value"; 

	/** Arraylist of AccountUDFModels */
	private static ArrayList<AccountUDFModel> mCollection = new ArrayList<AccountUDFModel>();
	
	/**
	 * Lookup AccountUDFModel in mCollection given its index in mCollection
	 * @param index
	 * @return AccountUDFModel
	 */
	public static AccountUDFModel getModel(int index) {
		// Throws IndexOutOfBoundsException when index is outside 0..size()-1.
		return mCollection.get(index);
	}
	
	/**
	 * Return size of the collection
	 * @return int
	 */
	public static int size() {
		return mCollection.size();
	}
	
	/**
	 * Lookup and return AccountUDFModel given it's ID
	 * @param id String
	 * @return AccountUDFModel
	 */
	public static AccountUDFModel findModelByID(String id) {
		if(id != null) {
			for(AccountUDFModel tmp : mCollection) {
				// The argument is parsed again for every element; a non-numeric string throws
				// NumberFormatException only when the collection is non-empty.
				if(Integer.parseInt(id) == tmp.getID()) {
					return tmp;
				}
			}
		}
		return null;
	}

	/**
	 * Lookup and return AccountUDFModel given it's name
	 * @param name String
	 * @return AccountUDFModel
	 */
	public static AccountUDFModel findModelByName(String name) {
		if(name != null) {
			for(AccountUDFModel tmp : mCollection) {
				if(tmp.getName().equals(name)) {
					return tmp;
				}
			}
		}
		return null;
	}
	

	
	/**
	 * Parse AccountUDFModel objects from a configuration JSONObject
	 * @param jObject JSONObject
	 * @return  boolean false if failed
	 */
	public static boolean readFromConfig(JSONObject jObject) {
		try {
			JSONArray array = jObject.getJSONArray(COMPANY_UDF);
			int length = array.length();
			// An empty array keeps the previous collection instead of clearing it.
			if(length!=0) {
				// Built in a separate list and assigned at the end, so a failure partway through
				// never publishes partial results.
				ArrayList<AccountUDFModel> tmp =new ArrayList<AccountUDFModel>(length);
				AccountUDFModel model;
				for(int index=0; index<length; index++) {
					model = AccountUDFModel.fromJSON(array.getJSONObject(index));
					if(model != null) {
						tmp.add(model);
					}
				}
				mCollection = tmp;
			}
			return true;
		} catch (Exception e) {
			// Any failure, including a missing "CompanyUDFs" key, empties the collection and
			// returns false.
			mCollection.clear();
			return false;
		}
	}
	
	/**
	 * Return AccountUDFModels as a jSONArray 
	 * @return JSONArray
	 */
	public static JSONArray toJSONArray() {
		JSONArray result = new JSONArray();
		JSONObject temp = null;
		for(AccountUDFModel udf : mCollection) {
			try {
				temp = new JSONObject();
				temp.put(ID, udf.getID());
				// Values are read from the same AccountUDFActivity input maps used for account
				// UDFs, keyed by UDF ID.
				AccountUDFActivity.UDFtypes type = AccountUDFActivity.figureOutUDFType(udf);
				switch(type) {
				case CHECKBOX:
					temp.put(VALUE, AccountUDFActivity.mCheckOptions.get(udf.getID()));
					break;
				case EDITTEXT:
					temp.put(VALUE, AccountUDFActivity.mETInputs.get(udf.getID()));
					break;
				case RADIOGROUP:
					temp.put(VALUE, AccountUDFActivity.mRadioInputs.get(udf.getID()));
					break;
				default:
					break;
				}
				// Unrecognised types are still emitted with just an ID.
				result.put(temp);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static ArrayList<AccountUDFModel> getmCollection() {
		// Returns the live list, not a copy.
		return mCollection;
	}

}
