/*
 * Turns the app's ride-booking actions into HTTP requests. Each public static method gathers its
 * arguments, session values and app-wide state into query parameters or a JSON body, hands them to
 * one TransportationJsonClient call (get, post, put, delete or a variant) and returns that call's
 * RequestAction. Results arrive later on the supplied TransportationCallback. getMultiAccount
 * differs: it posts on its own thread through Apache HttpClient. Pricing and reservation payloads
 * read the current service and vehicle type from VehicleFilter, which checkAvailability responses
 * fill, so those filters should be loaded first.
 */
package com.mivetix.iride.services;

import android.content.Context;
import android.location.Address;
import android.text.format.Time;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;
import com.mivetix.iride.activities.AirlineInformationActivity;
import com.mivetix.iride.activities.DestinationActivity;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.helper.DeviceInfo;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.SessionManager;
import com.mivetix.iride.helper.UniversalModel;
import com.mivetix.iride.model.UDFOutput;
import com.mivetix.iride.res.IRideResources;
import com.mivetix.iride.runtime.PaymentType;
import com.mivetix.iride.runtime.VehicleFilter;
import com.mivetix.iride.services.TransportationJsonResponseHandler.TransportationCallback;
import com.mivetix.iride.services.http.RequestAction;
import com.mivetix.iride.services.providers.login.AuthorizeCallback;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransportationJsonClientUsage {

	private static final String TAG = "Transportation JSON Client Usage";

	// TODO put these in Constants class

	// JSON Object keys
	private static final String COMMENTS = "Comments";
	private static final String HOURS = "Hours";
	private static final String PICK_UP_TIME = "PickupTime";
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String RESET_PASSWORD_ACTION = "PasswordRetreival";
	private static final String CREATE_PROFILE_ACTION = "CreateProfile";
	
	
	
	private static final String NAME = "Name";
	private static final String EMAIL = "Email";
	private static final String FAX = "Fax";
	private static final String PASSWORD = "Password";
	private static final String PHONE = "Phone";
	private static final String CELL_PHONE = "CellPhone";
	private static final String LAST_NAME = "LastName";
	private static final String FIRST_NAME = "FirstName";
	private static final String ID = "ID";
	private static final String COMMENT = "Comment";
	private static final String LANDMARK_ID = "LandmarkID";
	private static final String WOE_ID = "WoeID";
	private static final String COUNTRY = "Country";
	private static final String COUNTY = "County";
	private static final String ZIP_CODE = "ZipCode";
	private static final String STATE = "State";
	private static final String CITY = "City";
	private static final String STREET_NAME = "StreetName";
	private static final String STREET_NUMBER = "StreetNumber";
	private static final String FORMATTED_ADDRESS = "FormattedAddress";
	private static final String DRIVE_MILES = "DriveMiles";
	private static final String DRIVE_MINUTES = "DriveMinutes";
	private static final String VEHICLE_TYPE = "VehicleType";
	private static final String SERVICE_TYPE = "ServiceType";
	private static final String SERVICE_TYPE_ID = "ServiceTypeID";
	private static final String PAYMENT_TYPE_ID = "PaymentTypeID";
	private static final String CC_EXP = "CCExp";
	private static final String CC_TYPE = "CCType";
	private static final String CC_NUMBER = "CCNumber";
	private static final String ADDRESS = "Address";
	private static final String CARD_HOLDER_NAME = "CardHolderName";
	private static final String CREDIT_CARD = "CreditCard";
	private static final String MILAGE = "Milage";
	private static final String OPERATOR_COMMENTS = "OperatorComments";
	private static final String CAR_NUMBER = "CarNumber";
	private static final String PROMO_CODE_ID = "PromoCodeID";
	private static final String ACCOUNT_ID = "AccountID";
	private static final String COMPANY_ID = "CompanyID";
	private static final String CALLER = "Caller";
	private static final String PASSENGER = "Passenger";
	private static final String NUMBER_OF_CARS = "NumberOfCars";
	private static final String PASSENGERS = "Passengers";
	private static final String PACKAGES = "Packages";
	private static final String AIRPORT_INFORMATION = "AirportInformation";
	private static final String STOPS_ARRAY = "StopsArray";
	private static final String RATING = "Rating";
	private static final String TIPS = "Tips";

	/**
	 * Query keys for getHours, where both address values are sent wrapped in single quotes.
	 */
	private static final String FROM_ADDRESS = "FromAddress";
	private static final String TO_ADDRESS = "ToAddress";
	private static final String FROM_LATITUDE = "FromLatitude";
	private static final String FROM_LONGITUDE = "FromLongitude";
	private static final String TO_LATITUDE = "ToLatitude";
	private static final String TO_LONGITUDE = "ToLongitude";

	private static final String COMPANY_UDFS = "CompanyUDFS";
	private static final String ACCOUNT_UDFS = "AccountUDFS";
	private static final String UDF_ID = "UDFID";
	private static final String VALUE = "Value";

	private static final String TYPE = "Type";

	// Query string params
	private static final String START = "Start";
	/**
	 * Action names the server operation in companyContactInformation, which posts parameters
	 * instead of addressing a path.
	 */
	private static final String ACTION = "Action";
	private static final String LIMIT = "Limit";
	private static final String MAX_CARS = "MaxCars";
	private static final String RADIUS = "Radius";
	private static final String STOP_ORDER = "StopOrder";
	private static final String MAX_STOP_ORDER = "MaxStopOrder";
	private static final String PREFERRED_CARS = "PreferredCars";

	/**
	 * Fixed sizes. getFrequentAddress asks for Start 0 and Limit 25, and getNearbyCars asks for at
	 * most 10 cars within Radius 15, all sent as decimal strings.
	 */
	private static final int START_VALUE = 0;
	private static final int LIMIT_VALUE = 25;
	private static final int MAX_CARS_VALUE = 10;
	private static final int RADIUS_VALUE = 15;
	/**
	 * StopOrder values for the pick-up (0) and drop-off (1) entries of StopsArray.
	 */
	private static final int PICK_UP_ORDER_INDEX = 0;
	private static final int DROP_OFF_ORDER_INDEX = 1;

	private static final String FLIGHT_NUMBER = "FlightNumber";
	private static final String FLIGHT_TIME = "FlightTime";
	private static final String AIRLINE = "Airline";
	private static final String TERMINAL = "Terminal";

	/**
	 * Body keys for the credit card calls, separate from the CCNumber and CCExp keys nested in a
	 * reservation's CreditCard object.
	 */
	private static final String START_INDEX = "StartIndex";
	private static final String CARD_HOLDER = "CardHolder";
	private static final String CARD_NUMBER = "CardNumber";
	private static final String EXP_DATE = "ExpDate";
	private static final String CUSTOM_FIELD_ARRAY = "CustomFieldsArray";
	private static final String USER_NAME = "Username";
	/**
	 * OAuth query parameter names, appended both by getOAuthURLEnd and by getHours.
	 */
	private static final String ACCESS_TOKEN = "access_token";
	private static final String PHONE_NUMBER = "PhoneNumbers";
	private static final String USER_ID = "UserID";

	/**
	 * SourceID is set to 1 and Meta to DeviceInfo.getMeta() as the last steps of the reservation
	 * payload.
	 */
	private static final String SOURCE_ID = "SourceID";
	private static final String META = "Meta";

	private static final String CC_ID = "CCID";
	private static final String CVC = "CVC";

	private static final String STATE_OAUTH = "state";

	private static final double DEFAULT_LATITUDE = 40.75974643306727;
	private static final double DEFAULT_LONGITUDE = -73.9736938476562500;

	/**
	 * Builds the query tail "?access_token=T&state=S" from Global.authorizeModel, to be appended
	 * to a path that has no query of its own. Both values are inserted unencoded. With no
	 * authorize model it logs and returns an empty string, so the request goes out with no
	 * credentials in the URL.
	 */
	private static String getOAuthURLEnd(Context context) {
		SessionManager session = new SessionManager(context);
		String urlEnd = "";
		if (Global.authorizeModel != null) {
			String access_token = Global.authorizeModel.getAccessToken();
			String state = Global.authorizeModel.getState();
			urlEnd = "?" + ACCESS_TOKEN + "=" + access_token + "&"
					+ STATE_OAUTH + "=" + state;
		} else {
			Console.wtf(TAG, "get oauth end found null token or state.");
		}
		return urlEnd;
	}

	/**
	 * Sign-in is delegated, and its result comes back through AuthorizeCallback rather than
	 * TransportationCallback.
	 */
	public static RequestAction login(Context context, String userName,
			String password, AuthorizeCallback cb) {
		return TransportationJsonClient.login(context, userName, password, cb);
	}

	public static RequestAction getProfile(Context context,
			TransportationCallback cb) {
		return TransportationJsonClient.get(context, "profile", cb);
	}

	public static RequestAction getProfileOAuth(Context context,
			TransportationCallback cb) {

		RequestParams params = new RequestParams();
		SessionManager session = new SessionManager(context);
		if (Global.authorizeModel != null) {
			String access_token = Global.authorizeModel.getAccessToken();
			String state = Global.authorizeModel.getState();
			params.put(ACCESS_TOKEN, access_token);
			params.put(STATE_OAUTH, state);
		}

		return TransportationJsonClient.get(context, "profile", cb);



	}

	/**
	 * Coordinates travel as Double.toString text, so 40.5 is sent as "40.5".
	 */
	public static RequestAction getPickUpPoints(Context context,
			double latitude, double longitude, TransportationCallback cb) {
		RequestParams params = new RequestParams();
		params.put(LATITUDE, String.valueOf(latitude));
		params.put(LONGITUDE, String.valueOf(longitude));
		return TransportationJsonClient.get(context, "pickuppoints", params, cb);
	}

	/**
	 * Posts the password as a UTF-8 form body to "multilogin", with Username and AccountID in the
	 * query; a user "a b" gives "...multilogin?Username=a+b&AccountID=...". The work runs on a new
	 * thread, so cb.onSuccess and cb.onFailure are called on that background thread, and any UI
	 * work in them must be moved to the main thread. No RequestAction is returned, so there is no
	 * handle here to cancel the request.
	 */
	public static void getMultiAccount(final Context context,
			String username, String password, final TransportationCallback cb) {
		String url = IRideResources.getApiURL(context) + "multilogin";
		url += "?" + USER_NAME + "=" + encodeQueryValue(username);
		url += "&" + ACCOUNT_ID + "=" + ConsumerIDs.getAccountID(context);
		final String fUrl = url;
		final List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		// String.valueOf turns a null password into the text "null" instead of throwing.
		formParams.add(new BasicNameValuePair(PASSWORD, String.valueOf(password)));
		
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				HttpClient Client = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(fUrl);
			    try {
					httppost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
					HttpResponse response = Client.execute(httppost);
					HttpEntity entity = response.getEntity();
					
					// A response without a body is reported as "No accounts found". A body is
					// parsed as a JSON object whatever the HTTP status code is.
					if (entity!=null) {
						JSONObject jsobObj = new JSONObject(EntityUtils.toString(entity));
						cb.onSuccess(jsobObj);
					} else {
						cb.onFailure("No accounts found");
					}
				} catch (Exception e) {
					// Network errors and bodies that are not a JSON object both end here.
					// e.getMessage() may be null, and it is passed to onFailure as is.
					e.printStackTrace();
					cb.onFailure(e.getMessage());
				}
			    
			}
		});
		t.start();
		

	}

	// URL-encodes a query string value so that characters like '&' or '#' survive
	private static String encodeQueryValue(String value) {
		// URLEncoder uses form encoding, so "a&b c" becomes "a%26b+c". String.valueOf makes a null
		// input the text "null". If UnsupportedEncodingException is thrown, the raw value is
		// returned unencoded.
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * PUTs the editable profile fields to "profile", with the phone number under CellPhone. Any
	 * exception while building is swallowed, so the request is still sent with whatever keys were
	 * added.
	 */
	public static RequestAction updateProfile(Context context,
			String firstName, String lastName, String phoneNumber,
			String email, TransportationCallback cb) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put(FIRST_NAME, firstName);
			jsonParams.put(LAST_NAME, lastName);
			jsonParams.put(CELL_PHONE, phoneNumber);
			jsonParams.put(EMAIL, email);

		} catch (Exception e) {
		}

		return TransportationJsonClient.put(context, "profile", jsonParams, cb);
	}

	/**
	 * The account id goes as a query parameter to "config".
	 */
	public static RequestAction getConfig(Context context, String accountId,
			TransportationCallback cb) {
		RequestParams params = new RequestParams();
		params.put(ACCOUNT_ID, accountId);

		return TransportationJsonClient.get(context, "config", params, cb);
	}

	public static RequestAction getCreditCards(Context context,
			TransportationCallback cb) {
		return TransportationJsonClient.get(context, "creditcard", cb);
	}

	/**
	 * The card holder is not a parameter. It is built from the session's first and last names
	 * joined by a space, so "Ann" and "Lee" give "Ann Lee". A missing name appears as the text
	 * "null" inside that string.
	 */
	public static RequestAction createCreditCard(Context context,
			String cardNumber, String expirationDate, String zipCode,
			String cvc, TransportationCallback cb) {
		JSONObject jsonParams = new JSONObject();
		try {
			SessionManager session = new SessionManager(context);
			String firstName = session.getFirstName();
			String lastName = session.getLastName();
			String fullName = firstName + " " + lastName;
			String userId = session.getUserID();
			jsonParams.put(CARD_HOLDER, fullName);
			jsonParams.put(CARD_NUMBER, cardNumber);
			jsonParams.put(CVC, cvc);
			jsonParams.put(EXP_DATE, expirationDate);
			jsonParams.put(ZIP_CODE, zipCode);

		} catch (Exception e) {
		}

		return TransportationJsonClient.post(context, "creditcard", jsonParams,
				cb);

	}

	/**
	 * The card id appears both in the path "creditcard/<id>" and in the body as CCID. The card
	 * number itself is not resent.
	 */
	public static RequestAction updateCreditCard(Context context,
			String creditCardId, String cvc, String expirationDate,
			String zipCode, TransportationCallback cb) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put(CC_ID, creditCardId);
			jsonParams.put(CVC, cvc);
			jsonParams.put(EXP_DATE, expirationDate);
			jsonParams.put(ZIP_CODE, zipCode);

		} catch (Exception e) {
		}
		return TransportationJsonClient.put(context, "creditcard/"
				+ creditCardId, jsonParams, cb);
	}

	/**
	 * Deletes by path alone, so a null id yields the path "creditcard/null".
	 */
	public static RequestAction removeCreditCard(Context context,
			String creditCardId, TransportationCallback cb) {
		return TransportationJsonClient.delete(context, "creditcard/"
				+ creditCardId, cb);
	}

	/**
	 * Always requests the first 25 frequent addresses, using the fixed Start and Limit values.
	 */
	public static RequestAction getFrequentAddress(Context context,
			TransportationCallback cb) {
		RequestParams params = new RequestParams();
		params.put(START, String.valueOf(START_VALUE));
		params.put(LIMIT, String.valueOf(LIMIT_VALUE));
		return TransportationJsonClient.get(context, "frequentaddresses",
				params, cb);
	}

	public static RequestAction getActiveJob(Context context,
			TransportationCallback cb) {
		return TransportationJsonClient.get(context, "activejob", cb);
	}

	/**
	 * The caller's start and limit are sent as strings to "rides/past". getUpcomingRides does the
	 * same for "rides/future".
	 */
	public static RequestAction getPastRides(Context context, int start,
			int limit, TransportationCallback cb) {
		RequestParams params = new RequestParams();
		params.put(START, String.valueOf(start));
		params.put(LIMIT, String.valueOf(limit));
		return TransportationJsonClient.get(context, "rides/past", params, cb);
	}

	/**
	 * Queries "checkavailability" for a point and the configured company. Callers store the
	 * response in Global.lastFilterJSONData and pass it to VehicleFilter.updateFilters. The label
	 * argument only appears in the log line. destination must not be null, because its toString is
	 * logged before anything else.
	 */
	public static RequestAction checkAvailability(Context context,
			String checkavailabilityFrom, LatLng destination,
			TransportationCallback cb) {
		Console.wtf(TAG, "*****checking availability from "
				+ checkavailabilityFrom + " for " + destination.toString());
		// Each call records its own start time in Global.lastCheckAvailability before the request
		// is issued.
		Global.lastCheckAvailability = new Time();
		Global.lastCheckAvailability.setToNow();
		double latitude = destination.latitude;
		double longitude = destination.longitude;
		RequestParams params = new RequestParams();
		// An exact (0, 0) point is replaced by 0.000001 for both coordinates, which String.valueOf
		// renders as "1.0E-6". Any other point, even one with a single zero coordinate, is sent
		// unchanged.
		if (latitude == 0 && longitude == 0) {
			params.put(LONGITUDE, String.valueOf(0.000001));
			params.put(LATITUDE, String.valueOf(0.000001));
		} else {
			params.put(LONGITUDE, String.valueOf(longitude));
			params.put(LATITUDE, String.valueOf(latitude));
		}
		
		params.put(COMPANY_ID, ConsumerIDs.getCompanyID(context));
		return TransportationJsonClient.get(context, "checkavailability",
				params, cb);
	}

	/**
	 * Requests up to 10 cars within radius 15 of the point. With vehicle filters set, the current
	 * service and vehicle type ids are added as query parameters. Without them the nearbycars
	 * request goes out unfiltered, while a separate checkAvailability request is started alongside
	 * to load filters for later calls. Only the nearbycars RequestAction is returned, so
	 * cancelling it leaves the availability request running.
	 */
	public static RequestAction getNearbyCars(Context context, double latitude,
			double longitude, TransportationCallback cb) {
		Integer serviceTypeId = null;
		Integer vehicleTypeId = null;

		Console.wtf(TAG,
				"getNearbyCars filterSet=" + VehicleFilter.isFilterSet());

		RequestParams params = new RequestParams();
		params.put(MAX_CARS, String.valueOf(MAX_CARS_VALUE));
		params.put(LONGITUDE, String.valueOf(longitude));
		params.put(LATITUDE, String.valueOf(latitude));
		params.put(RADIUS, String.valueOf(RADIUS_VALUE));

		// getCurrentServiceType and getCurrentVehicleType are each called twice in this branch,
		// once for the value and once for the log line.
		if (VehicleFilter.isFilterSet()) {
			Console.wtf(TAG, "gNC isFilterSet");
			serviceTypeId = VehicleFilter.getCurrentServiceType().getID();
			Console.wtf(TAG, "gNC getCurrentServiceType "
					+ VehicleFilter.getCurrentServiceType().getID());
			params.put(SERVICE_TYPE, String.valueOf(serviceTypeId));
			vehicleTypeId = VehicleFilter.getCurrentVehicleType().getID();
			Console.wtf(TAG, "gNC getCurrentVehicleType "
					+ VehicleFilter.getCurrentVehicleType().getID());
			params.put(VEHICLE_TYPE, String.valueOf(vehicleTypeId));
		} else {
			Console.wtf(TAG, "gNC isFilterSet nope no it isnt");
			// This callback overrides only the two onSuccess forms; on success it stores the
			// response and refreshes VehicleFilter. A failure falls to TransportationCallback's
			// own handling.
			checkAvailability(context, "nearby cars", new LatLng(latitude,
					longitude), new TransportationCallback() {
				@Override
				public void onSuccess(String result) {
					super.onSuccess(result);
				}

				@Override
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);
					Global.lastFilterJSONData = response;
					VehicleFilter.updateFilters(response, "TJSC386");
				}
			});
		}

		return TransportationJsonClient.get(context, "nearbycars", params, cb);
	}

	/**
	 * Sends both endpoints' coordinates, plus optional addresses wrapped in single quotes, so "1
	 * Main St" becomes "'1 Main St'". When Global.authorizeModel is set, the OAuth token and state
	 * are added as ordinary query parameters. Null addresses are left out entirely rather than
	 * sent empty.
	 */
	public static RequestAction getHours(Context context, LatLng from,
			LatLng to, String fromAddress, String toAddress,
			TransportationCallback cb) {
		RequestParams params = new RequestParams();
		params.put(FROM_LATITUDE, String.valueOf(from.latitude));
		params.put(FROM_LONGITUDE, String.valueOf(from.longitude));
		if (fromAddress != null) {
			params.put(FROM_ADDRESS, "'" + fromAddress + "'");
		}

		params.put(TO_LATITUDE, String.valueOf(to.latitude));
		params.put(TO_LONGITUDE, String.valueOf(to.longitude));

		if (toAddress != null) {
			params.put(TO_ADDRESS, "'" + toAddress + "'");
		}

		if (Global.authorizeModel != null) {
			String access_token = Global.authorizeModel.getAccessToken();
			String state = Global.authorizeModel.getState();
			params.put(ACCESS_TOKEN, access_token);
			params.put(STATE_OAUTH, state);
		}

		return TransportationJsonClient.get(context, "gethours", params, cb);
	}

	/**
	 * Builds the fare estimate body: account id, drive miles and minutes as strings, the current
	 * vehicle type as {ID}, the current service type, pick-up time and a StopsArray. Every step
	 * sits in one try whose catch is empty. If reading the current vehicle type throws, the build
	 * stops there and only AccountID, DriveMiles and DriveMinutes are posted.
	 */
	public static RequestAction postPriceBreakdown(Context context,
			Address pickUpAddress, Address dropOffAddress, String pickUpTime,
			double driveMiles, double driveMinutes, TransportationCallback cb) {
		JSONObject vehicleType = null;

		Integer serviceTypeId = null;
		Integer vehicleTypeId = null;

		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put(ACCOUNT_ID, ConsumerIDs.getAccountID(context));
			jsonParams.put(DRIVE_MILES, String.valueOf(driveMiles));
			jsonParams.put(DRIVE_MINUTES, String.valueOf(driveMinutes));

			vehicleTypeId = VehicleFilter.getCurrentVehicleType().getID();
			vehicleType = new JSONObject();
			vehicleType.put(ID, String.valueOf(vehicleTypeId));
			jsonParams.put(VEHICLE_TYPE, vehicleType);

			serviceTypeId = VehicleFilter.getCurrentServiceType().getID();
			jsonParams.put(SERVICE_TYPE, String.valueOf(serviceTypeId));

			// In Android's org.json, putting null removes the key, so Hours, WoeID and Name never
			// appear in the serialized body.
			jsonParams.put(HOURS, null);
			jsonParams.put(PICK_UP_TIME, pickUpTime);
			JSONArray stopsArray = new JSONArray();

			JSONObject tempStop = new JSONObject();
			if (pickUpAddress != null) {

				JSONObject tempAddress = new JSONObject();
				tempAddress.put(FORMATTED_ADDRESS,
						MapHelper.formatAddress(pickUpAddress));
				tempAddress.put(STREET_NUMBER,
						pickUpAddress.getSubThoroughfare());
				tempAddress.put(STREET_NAME, pickUpAddress.getThoroughfare());
				tempAddress.put(CITY, pickUpAddress.getLocality());
				tempAddress.put(STATE, pickUpAddress.getAdminArea());
				tempAddress.put(ZIP_CODE, pickUpAddress.getPostalCode());
				tempAddress.put(COUNTY, pickUpAddress.getSubAdminArea());
				tempAddress.put(COUNTRY, pickUpAddress.getCountryName());
				tempAddress.put(LATITUDE,
						String.valueOf(pickUpAddress.getLatitude()));
				tempAddress.put(LONGITUDE,
						String.valueOf(pickUpAddress.getLongitude()));
				tempAddress.put(WOE_ID, null);
				tempAddress.put(NAME, null);

				tempStop.put(ADDRESS, tempAddress);
			}
			// Unlike the reservation payload, a stop is added here even when its address is null.
			// Whenever this point is reached, StopsArray holds two entries, StopOrder 0 and
			// StopOrder 1, each carrying an Address only when one is known.
			tempStop.put(STOP_ORDER, PICK_UP_ORDER_INDEX);
			stopsArray.put(tempStop);

			tempStop = new JSONObject();
			if (dropOffAddress != null) {

				JSONObject tempAddress = new JSONObject();
				tempAddress.put(FORMATTED_ADDRESS,
						MapHelper.formatAddress(dropOffAddress));
				tempAddress.put(STREET_NUMBER,
						dropOffAddress.getSubThoroughfare());
				tempAddress.put(STREET_NAME, dropOffAddress.getThoroughfare());
				tempAddress.put(CITY, dropOffAddress.getLocality());
				tempAddress.put(STATE, dropOffAddress.getAdminArea());
				tempAddress.put(ZIP_CODE, dropOffAddress.getPostalCode());
				tempAddress.put(COUNTY, dropOffAddress.getSubAdminArea());
				tempAddress.put(COUNTRY, dropOffAddress.getCountryName());
				tempAddress.put(LATITUDE,
						String.valueOf(dropOffAddress.getLatitude()));
				tempAddress.put(LONGITUDE,
						String.valueOf(dropOffAddress.getLongitude()));
				tempAddress.put(WOE_ID, null);
				tempAddress.put(NAME, null);

				tempStop.put(ADDRESS, tempAddress);
			}
			tempStop.put(STOP_ORDER, DROP_OFF_ORDER_INDEX);
			stopsArray.put(tempStop);

			jsonParams.put(STOPS_ARRAY, stopsArray);

		} catch (Exception e) {
		}

		Console.d(TAG, "Fare estimate payload:\n" + jsonParams);

		return TransportationJsonClient.post(context, "pricebreakdown",
				jsonParams, cb);
	}

	/**
	 * The promo code id becomes the last path segment of "validatepromocode/<id>".
	 */
	public static RequestAction validatePromoCode(Context context,
			String promoCodeId, String promoCodeModel, TransportationCallback cb) {
		return TransportationJsonClient.get(context, "validatepromocode/"
				+ promoCodeId, cb);
	}

	/**
	 * Reservation without drive estimates; the whole body comes from getReservationPayload.
	 */
	public static RequestAction createReservation(Context context,
			Address pickUpAddress, Address dropOffAddress, String pickUpTime,
			String commentsField, String cars, String packages,
			String creditCardId, String promoCodeId, String preferredCars,
			TransportationCallback cb) {
		Console.d(TAG, "createReservation 3");
		JSONObject jsonParams = getReservationPayload(context, pickUpAddress,
				dropOffAddress, pickUpTime, commentsField, cars, packages,
				creditCardId, promoCodeId, preferredCars);

		return createReservation(context, jsonParams, cb);
	}

	/**
	 * Adds DriveMiles and DriveMinutes as strings on top of the shared payload, so 12.5 miles is
	 * sent as "12.5".
	 */
	public static RequestAction createReservation(Context context,
			Address pickUpAddress, Address dropOffAddress, String pickUpTime,
			String commentsField, String cars, String packages,
			String creditCardId, String promoCodeId, double driveMiles,
			double driveMinutes, String preferredCars,
			TransportationCallback cb) {
		Console.d(TAG, "createReservation 2");
		JSONObject jsonParams = getReservationPayload(context, pickUpAddress,
				dropOffAddress, pickUpTime, commentsField, cars, packages,
				creditCardId, promoCodeId, preferredCars);
		try {
			jsonParams.put(DRIVE_MILES, String.valueOf(driveMiles));
			jsonParams.put(DRIVE_MINUTES, String.valueOf(driveMinutes));
		} catch (Exception e) {
		}

		return createReservation(context, jsonParams, cb);
	}

	/**
	 * Shared sender for both public overloads. It logs the body, clears
	 * DestinationActivity.requestRideLockout before the post is issued, whatever the post's
	 * outcome, and posts to "reservation".
	 */
	private static RequestAction createReservation(Context context,
			JSONObject jsonParams, TransportationCallback cb) {
		Console.d(TAG, "createReservation 1");
		Console.d(TAG, "Reservation payload:\n" + jsonParams);
		DestinationActivity.requestRideLockout = false;

		return TransportationJsonClient.post(context, "reservation",
				jsonParams, cb);

	}

	/**
	 * Assembles the reservation JSON from its arguments and shared state. It reads the current
	 * service and vehicle type from VehicleFilter, the default payment type, selected UDFs from
	 * Global.setUDFs, airport details from AirlineInformationActivity, and device metadata. All
	 * puts share one try, so an exception at any step ends the build. The object is then returned
	 * with only the keys added up to that point, possibly none.
	 */
	private static JSONObject getReservationPayload(Context context,
			Address pickUpAddress, Address dropOffAddress, String pickUpTime,
			String commentsField, String cars, String packages,
			String creditCardId, String promoCodeId, String preferredCars) {
		Integer serviceTypeId = null;
		Integer vehicleTypeId = null;

		JSONObject vehicleType;
		JSONObject jsonParams = new JSONObject();

		// This first read only probes whether filters exist. If it throws and there is a pick-up
		// address, a checkAvailability request for that point is started, and its success handler
		// updates VehicleFilter. The second try below rereads the filters at once and does not
		// wait for that response.
		try {
			serviceTypeId = VehicleFilter.getCurrentServiceType().getID();
		} catch (Exception e) {
			// no vehicle filters loaded yet: request them for the pick up location, if there is one
			if (pickUpAddress != null)
				checkAvailability(context, "TransportationJSONClient getReservationPayload", new LatLng(
					pickUpAddress.getLatitude(), pickUpAddress.getLongitude()),
					new TransportationCallback() {

						@Override
						public void onFailure(String result) {
							// this is ok to ignore
						}

						@Override
						public void onSuccess(JSONObject response) {
							// Dismisses the progress indicator registered under "ResPayload1" once
							// filter data arrives.
							ProgressService.dismissProgress("ResPayload1");
							Global.lastFilterJSONData = response;
							VehicleFilter.updateFilters(response, "TJSC546");
						}

					});
		}

		try {
			serviceTypeId = VehicleFilter.getCurrentServiceType().getID();
			vehicleTypeId = VehicleFilter.getCurrentVehicleType().getID();

			jsonParams.put(SERVICE_TYPE_ID, String.valueOf(serviceTypeId));
			vehicleType = new JSONObject();
			vehicleType.put(ID, String.valueOf(vehicleTypeId));
			vehicleType.put(TYPE, null);
			jsonParams.put(VEHICLE_TYPE, vehicleType);
			jsonParams.put(ACCOUNT_ID, ConsumerIDs.getAccountID(context));

			// Caller and Passenger carry only null fields, which org.json drops. Caller therefore
			// serializes as {"PhoneNumbers":[]} and Passenger as {}.
			JSONObject caller = new JSONObject();
			caller.put(ID, null);
			caller.put(LAST_NAME, null);
			caller.put(FIRST_NAME, null);
			caller.put(PHONE, null);
			caller.put(FAX, null);
			caller.put(EMAIL, null);
			caller.put(COMMENTS, null);
			caller.put(PHONE_NUMBER, new JSONArray());
			jsonParams.put(CALLER, caller);

			jsonParams.put(PICK_UP_TIME, pickUpTime);

			JSONObject passenger = new JSONObject();
			passenger.put(ID, null);
			passenger.put(LAST_NAME, null);
			passenger.put(FIRST_NAME, null);
			passenger.put(PHONE, null);
			passenger.put(FAX, null);
			passenger.put(EMAIL, null);
			passenger.put(COMMENTS, null);
			jsonParams.put(PASSENGER, passenger);

			// The cars argument is sent under Passengers and packages under Packages, while
			// NumberOfCars is null and dropped.
			jsonParams.put(NUMBER_OF_CARS, null);

			jsonParams.put(PASSENGERS, cars);
			jsonParams.put(PACKAGES, packages);

			// PaymentTypeID comes from the default payment type, and the chosen card is referenced
			// only by its id.
			jsonParams.put(PAYMENT_TYPE_ID,
					PaymentType.getDefaultPaymentType().getID());

			// Only ID survives in CreditCard when creditCardId is non-null. Every other card field
			// and every Address field is null and dropped, leaving Address as {}.
			JSONObject creditCard = new JSONObject();
			creditCard.put(ID, creditCardId);
			creditCard.put(CARD_HOLDER_NAME, null);

			JSONObject creditCardAddress = new JSONObject();
			creditCardAddress.put(FORMATTED_ADDRESS, null);
			creditCardAddress.put(STREET_NUMBER, null);
			creditCardAddress.put(STREET_NAME, null);
			creditCardAddress.put(CITY, null);
			creditCardAddress.put(STATE, null);
			creditCardAddress.put(ZIP_CODE, null);
			creditCardAddress.put(COUNTY, null);
			creditCardAddress.put(COUNTRY, null);

			creditCard.put(ADDRESS, creditCardAddress);
			creditCard.put(CC_NUMBER, null);
			creditCard.put(CC_TYPE, null);
			creditCard.put(CC_EXP, null);
			creditCard.put(CVC, null);

			jsonParams.put(CREDIT_CARD, creditCard);
			jsonParams.put(MILAGE, null);

			// The free-text comment is nested as OperatorComments {Comment}, while each stop gets
			// its own Comment object holding a null and so serializing as {}.
			JSONObject objectComment = new JSONObject();
			objectComment.put(COMMENT, commentsField);
			jsonParams.put(OPERATOR_COMMENTS, objectComment);

			jsonParams.put(CAR_NUMBER, null);
			jsonParams.put(PROMO_CODE_ID, promoCodeId);

			// stops array goes here
			JSONArray stopsArray = new JSONArray();
			JSONObject stop;
			JSONObject address;
			JSONObject operatorComment;

			// A stop is added only for a non-null address, so the array may hold 0, 1 or 2
			// entries. With only a drop-off, the single entry still carries StopOrder 1.
			if (pickUpAddress != null) {
				stop = new JSONObject();
				address = new JSONObject();
				address.put(FORMATTED_ADDRESS,
						MapHelper.formatAddress(pickUpAddress));
				address.put(STREET_NUMBER,
						pickUpAddress.getSubThoroughfare());
				address.put(STREET_NAME, pickUpAddress.getThoroughfare());
				address.put(CITY, pickUpAddress.getLocality());
				address.put(STATE, pickUpAddress.getAdminArea());
				address.put(ZIP_CODE, pickUpAddress.getPostalCode());
				address.put(COUNTY, pickUpAddress.getSubAdminArea());
				address.put(COUNTRY, pickUpAddress.getCountryName());
				address.put(LATITUDE,
						String.valueOf(pickUpAddress.getLatitude()));
				address.put(LONGITUDE,
						String.valueOf(pickUpAddress.getLongitude()));
				address.put(WOE_ID, null);
				address.put(NAME, null);

				stop.put(ADDRESS, address);
				stop.put(STOP_ORDER, PICK_UP_ORDER_INDEX);
				operatorComment = new JSONObject();
				operatorComment.put(COMMENT, null);
				stop.put(COMMENT, operatorComment);
				stop.put(LANDMARK_ID, null);

				stopsArray.put(stop);
			}

			if (dropOffAddress != null) {
				stop = new JSONObject();
				address = new JSONObject();
				address.put(FORMATTED_ADDRESS,
						MapHelper.formatAddress(dropOffAddress));
				address.put(STREET_NUMBER,
						dropOffAddress.getSubThoroughfare());
				address.put(STREET_NAME, dropOffAddress.getThoroughfare());
				address.put(CITY, dropOffAddress.getLocality());
				address.put(STATE, dropOffAddress.getAdminArea());
				address.put(ZIP_CODE, dropOffAddress.getPostalCode());
				address.put(COUNTY, dropOffAddress.getSubAdminArea());
				address.put(COUNTRY, dropOffAddress.getCountryName());
				address.put(LATITUDE,
						String.valueOf(dropOffAddress.getLatitude()));
				address.put(LONGITUDE,
						String.valueOf(dropOffAddress.getLongitude()));
				address.put(WOE_ID, null);
				address.put(NAME, null);

				stop.put(ADDRESS, address);
				stop.put(STOP_ORDER, DROP_OFF_ORDER_INDEX);
				operatorComment = new JSONObject();
				operatorComment.put(COMMENT, null);
				stop.put(COMMENT, operatorComment);
				stop.put(LANDMARK_ID, null);

				stopsArray.put(stop);
			}

			jsonParams.put(STOPS_ARRAY, stopsArray);

			// PreferredCars is removed here and set again from preferredCars near the end, so the
			// later put decides the sent value.
			jsonParams.put(MAX_STOP_ORDER, null);
			jsonParams.put(PREFERRED_CARS, null);

			// boolean UDF values are sent as "1" / "0"
			if (Global.setUDFs != null) {
				JSONObject jsonValue = new JSONObject();
				// matches is a whole-string regex test, so only exactly "true" and "false" become
				// "1" and "0", while "True" is sent as is. A UDF whose value is null throws
				// NullPointerException; the exception is printed, that UDF is skipped and the loop
				// continues with the rest.
				for (UDFOutput u : Global.setUDFs) {
					try {
						if (u.getmUDFValue().matches("true")
								|| u.getmUDFValue().matches("false")) {
							if (u.getmUDFValue().matches("true")) {
								jsonValue.put(u.getmUDFID(), "1");
							} else {
								jsonValue.put(u.getmUDFID(), "0");
							}
						} else {
							jsonValue.put(u.getmUDFID(), u.getmUDFValue());
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				jsonParams.put("UDFs", jsonValue);
			}

			// The airport model is read by string keys and each value is cast to String. A null
			// model or a non-String value throws, ending the build before AirportInformation,
			// CustomFieldsArray, PreferredCars, SourceID and Meta are added.
			UniversalModel model = AirlineInformationActivity
					.getAirportModel();
			String flightTime = (String) model.get("flight_time");
			String airline = (String) model.get("airline");
			String flightNumber = (String) model.get("flight_number");
			String terminal = (String) model.get("terminal");

			JSONObject airportInfo = new JSONObject();
			airportInfo.put(FLIGHT_TIME, flightTime);
			airportInfo.put(AIRLINE, airline);
			airportInfo.put(FLIGHT_NUMBER, flightNumber);
			airportInfo.put(TERMINAL, terminal);

			jsonParams.put(AIRPORT_INFORMATION, airportInfo);

			JSONArray CustomFieldsArray = new JSONArray();
			jsonParams.put(CUSTOM_FIELD_ARRAY, CustomFieldsArray);

			jsonParams.put(PREFERRED_CARS, preferredCars);

			jsonParams.put(SOURCE_ID, 1);

			jsonParams.put(META, DeviceInfo.getMeta());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonParams;
	}

	/**
	 * A null or empty jobId falls back to the current ride's confirmation number. If there is no
	 * current ride either, the path becomes "reservation/null" or "reservation/".
	 */
	public static RequestAction cancelReservation(Context context,
			String jobId, TransportationCallback cb) {
		if ((jobId == null || jobId.isEmpty()) && Global.currentRide != null) {
			jobId = Global.currentRide.getConfirmationNumber();
		}

		return TransportationJsonClient.delete(context, "reservation/" + jobId,
				cb);

	}

	/**
	 * Changes only the pick-up time of the reservation named by its confirmation number.
	 */
	public static RequestAction updateReservation(Context context,
			String confirmationNumber, String pickUpTime,
			TransportationCallback cb) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put(PICK_UP_TIME, pickUpTime);
		} catch (Exception e) {
		}

		return TransportationJsonClient.put(context, "reservation/"
				+ confirmationNumber, jsonParams, cb);
	}

	/**
	 * Same PUT as above, also sending airline, flight number, flight time and terminal. These are
	 * flat top-level keys, not nested under AirportInformation as in the creation payload.
	 */
	public static RequestAction updateReservation(Context context,
			String confirmationNumber, String pickUpTime, String airline, String flightNumber,String flightTime, String terminal,
			TransportationCallback cb) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put(PICK_UP_TIME, pickUpTime);
			jsonParams.put(AIRLINE, airline);
			jsonParams.put(FLIGHT_NUMBER, flightNumber);
			jsonParams.put(FLIGHT_TIME, flightTime);
			jsonParams.put(TERMINAL, terminal);
		} catch (Exception e) {
		}

		return TransportationJsonClient.put(context, "reservation/"
				+ confirmationNumber, jsonParams, cb);
	}
	

	public static RequestAction getUpcomingRides(Context context, int start,
			int limit, TransportationCallback cb) {
		RequestParams params = new RequestParams();
		params.put(START, String.valueOf(start));
		params.put(LIMIT, String.valueOf(limit));
		return TransportationJsonClient.get(context, "rides/future", params, cb);

	}

	/**
	 * The job id is used as the last path segment.
	 */
	public static RequestAction getJobStatus(Context context, String jobId,
			TransportationCallback cb) {
		return TransportationJsonClient.get(context, "jobstatus/" + jobId, cb);
	}

	/**
	 * PUTs the new password as the only body field.
	 */
	public static RequestAction updatePassword(Context context,
			String newPassword, TransportationCallback cb) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put(PASSWORD, newPassword);
		} catch (Exception e) {
		}
		return TransportationJsonClient.put(context, "password", jsonParams, cb);
	}

	/**
	 * Posts the rating, comment and the session's user id to "rating/<jobId>". The rating goes as
	 * a JSON number, such as 5, not as a string.
	 */
	public static RequestAction submitRating(Context context, int rating,
			String comment, String jobId, TransportationCallback cb) {
		JSONObject jsonParams = new JSONObject();
		try {
			SessionManager session = new SessionManager(context);
			String userId = session.getUserID();
			jsonParams.put(RATING, rating);
			jsonParams.put(COMMENT, comment);
			jsonParams.put(USER_ID, userId);
		} catch (Exception e) {
		}

		return TransportationJsonClient.post(context, "rating/" + jobId,
				jsonParams, cb);
	}

	/**
	 * Tips go as a JSON number. A NaN or infinite tip makes put throw JSONException, which the
	 * empty catch swallows, so the body is then sent as {}.
	 */
	public static RequestAction submitCharges(Context context, double tips,
			String jobId, TransportationCallback cb) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put(TIPS, tips);
		} catch (Exception e) {
		}

		return TransportationJsonClient.post(context, "charges/" + jobId,
				jsonParams, cb);
	}

	public static RequestAction getCharges(Context context, String jobId,
			TransportationCallback cb) {
		return TransportationJsonClient.get(context, "charges/" + jobId, cb);
	}

	/**
	 * Uses getNOAPI with the "v2/reservations/udfs" path, underscore-style identity keys and a
	 * fixed AutoLink "1" and Client value. validateUDFV2 sends the same identity fields in a JSON
	 * body.
	 */
	public static RequestAction findAvailableUDFs(Context context,
			TransportationCallback cb) {
		RequestParams params = new RequestParams();
		params.put("Company_ID", ConsumerIDs.getCompanyID(context));
		params.put("Customer_ID", ConsumerIDs.getmCustomerID());
		params.put("AutoLink", "1");
		params.put("Client", "CMA");
		params.put("Account_ID", ConsumerIDs.getAccountID(context));

		return TransportationJsonClient.getNOAPI(context,
				"v2/reservations/udfs", params, cb);
	}

	/**
	 * Sends one UDF value as a single-entry Attributes map, turning exactly "true" or "false" into
	 * "1" or "0" as getReservationPayload does. Here nothing catches the NullPointerException from
	 * a null value, and JSONException is passed on to the caller.
	 */
	public static RequestAction validateUDFV2(Context context,
			UDFOutput udfData, TransportationCallback cb) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("Company_ID", ConsumerIDs.getCompanyID(context));
		jsonParams.put("Customer_ID", ConsumerIDs.getmCustomerID());
		jsonParams.put("AutoLink", "1");
		jsonParams.put("Client", "CMA");
		jsonParams.put("Account_ID", ConsumerIDs.getAccountID(context));

		JSONObject jsonAttributes = new JSONObject();
		if (udfData.getmUDFValue().matches("true")
				|| udfData.getmUDFValue().matches("false")) {
			if (udfData.getmUDFValue().matches("true")) {
				jsonAttributes.put(udfData.getmUDFID(), "1");
			} else {
				jsonAttributes.put(udfData.getmUDFID(), "0");
			}
		} else {
			jsonAttributes.put(udfData.getmUDFID(), udfData.getmUDFValue());
		}

		jsonParams.put("Attributes", jsonAttributes);

		return TransportationJsonClient.putNOAPI(context,
				"v2/reservations/udfs/values", jsonParams, cb);
	}

	/**
	 * Sends the UDF id and value as query parameters to "validateUDF".
	 */
	public static RequestAction validateUDF(Context context, String udfId,
			String value, TransportationCallback cb) {
		RequestParams params = new RequestParams();
		params.put(UDF_ID, udfId);
		params.put(VALUE, value);

		return TransportationJsonClient.get(context, "validateUDF", params, cb);
	}

	/**
	 * Registers a user through postNoAuth, tying the new profile to
	 * ConsumerIDs.getDefaultAccountID instead of getAccountID.
	 */
	public static RequestAction createProfile(Context context, String firstName,
			String lastName, String phoneNumber, String email, String password,
			TransportationCallback cb) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put(FIRST_NAME, firstName);
			jsonParams.put(LAST_NAME, lastName);
			jsonParams.put(CELL_PHONE, phoneNumber);
			jsonParams.put(EMAIL, email);
			jsonParams.put(PASSWORD, password);
			jsonParams.put(ACCOUNT_ID, ConsumerIDs.getDefaultAccountID(context));
		} catch (Exception e) {
		}

		return TransportationJsonClient.postNoAuth(context, "profile", jsonParams, cb);
	}
	
	/**
	 * Same registration as the overload above, with RegistrationCode added to the body.
	 */
	public static RequestAction createProfile(Context context, String firstName,
			String lastName, String phoneNumber, String email, String password, String regCode,
			TransportationCallback cb) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put(FIRST_NAME, firstName);
			jsonParams.put(LAST_NAME, lastName);
			jsonParams.put(CELL_PHONE, phoneNumber);
			jsonParams.put(EMAIL, email);
			jsonParams.put(PASSWORD, password);
			jsonParams.put("RegistrationCode",regCode);
			jsonParams.put(ACCOUNT_ID, ConsumerIDs.getDefaultAccountID(context));
		} catch (Exception e) {
		}
		
		return TransportationJsonClient.postNoAuth(context, "profile", jsonParams, cb);
	}


	/**
	 * Posts the email and the default account id to "password/recovery" through postNoAuth.
	 */
	public static RequestAction resetPassword(Context context, String email,
			TransportationCallback cb) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put(EMAIL, email);
			jsonParams.put(ACCOUNT_ID, ConsumerIDs.getDefaultAccountID(context));
		} catch (Exception e) {
		}

		String resetPasswordURL = "password/recovery";
		
		return TransportationJsonClient.postNoAuth(context, resetPasswordURL, jsonParams,
				cb);
	}

	/**
	 * Posts a job's new destination to "setdestination/<jobId>" with the OAuth tail from
	 * getOAuthURLEnd appended, such as "setdestination/42?access_token=T&state=S". The body holds
	 * the joined address lines and both coordinates.
	 */
	public static RequestAction setDestinationOAuth(Context context, String jobId,
			Address destination, TransportationCallback cb) {
		String urlEnd = getOAuthURLEnd(context);
		String localUrl = String.format("setdestination/%s", jobId);
		localUrl += urlEnd;

		JSONObject jsonParams = new JSONObject();
		try {
			String concatStrResults = "";

			if (!"Current Location".equalsIgnoreCase(destination.getAddressLine(0))) {
				for (int i = 0; i <= destination.getMaxAddressLineIndex(); i++) {
					concatStrResults = concatStrResults
							+ (concatStrResults.length() > 0 ? ", "
									+ destination.getAddressLine(i) : destination
									.getAddressLine(i));
				}
			}

			jsonParams.put(FORMATTED_ADDRESS, concatStrResults);
			// %f in Locale.US gives six decimals with a point. For example, 40.75974643 gives
			// "40.759746", whatever the device's locale.
			jsonParams.put(LATITUDE,
					String.format(Locale.US, "%f", destination.getLatitude()));
			jsonParams.put(LONGITUDE,
					String.format(Locale.US, "%f", destination.getLongitude()));
		} catch (JSONException e) {
			// Only JSONException is caught here. A null destination throws NullPointerException
			// out of this method before any request is made.
			e.printStackTrace();
		}

		return TransportationJsonClient.post(context, localUrl, jsonParams, cb);
	}

	/**
	 * Unlike the path-based calls, this posts form parameters through sendPostRequest. The
	 * operation is named in Action, and the session user id and company id go under lowercase
	 * keys.
	 */
	public static RequestAction companyContactInformation(Context context,
			TransportationCallback cb) {
		RequestParams params = new RequestParams();
		SessionManager session = new SessionManager(context);
		params.put("userId", session.getUserID());
		params.put(ACTION, "companycontactinformation");
		params.put("companyid", ConsumerIDs.getCompanyID(context));
		return TransportationJsonClient
				.sendPostRequest(context, params, cb);
	}

}
