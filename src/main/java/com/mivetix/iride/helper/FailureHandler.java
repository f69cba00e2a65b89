/*
 * Turns a throwable into a short user-facing message, choosing by exception type: HTTP status
 * errors map to fixed texts or a message parsed from a JSON body, network IO errors map to
 * connectivity texts, and anything else falls back to the supplied or exception message.
 */
package com.mivetix.iride.helper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class FailureHandler {
	
	private static final String TAG = "Failure Handler";
	
	private static final String UNKNOWN_HOST_EXCEPTION = "UnknownHostException";
	
	private static final int INTERNAL_SERVER_ERROR = 500;
	private static final int NOT_IMPLEMENTED = 501;
	private static final int BAD_GATEWAY = 502;
	private static final int SERVICE_UNAVAILABLE = 503;
	
	/**
	 * Catches exceptions that carry an unknown-host failure only in their message text.
	 */
	private static boolean isUnknownHostException(Throwable e) {
		String msg = e.getMessage();
		return msg != null && msg.length() > 0 && msg.contains(UNKNOWN_HOST_EXCEPTION);
	}
	
	public static String getMessage(Throwable e) {
		return getMessage(e, e.getMessage());
	}

	private static boolean isEmptyString(String str){
		return str == null || str.length() == 0;
	}
	
	public static String getMessage(Throwable e, String message) {
		
		// An empty supplied message falls back to the exception's own message.
		message = isEmptyString(message) ? e.getMessage() : message;
		
		if (e instanceof HttpResponseException) {
			int statusCode = ((HttpResponseException) e).getStatusCode();
			
			// Log the server error response
			Console.wtf(TAG, e.toString());
			Console.wtf(TAG, message);
			
			switch(statusCode) {
				case INTERNAL_SERVER_ERROR:
					return "Internal server error";
				case NOT_IMPLEMENTED:
					return "Not implemented";
				case BAD_GATEWAY:
					return "Server not available";
				case SERVICE_UNAVAILABLE:
					return "Service unavailable";
				default:
						// Treats the message as a JSON body; {"Result":{"Message":"Card
						// declined"}} yields "Card declined", while a non-JSON message or a
						// missing key throws JSONException and yields, for status 404, "Unknown
						// status code: 404".
						try {							
							JSONObject json = new JSONObject(message);
							if(json.getJSONObject("Result").getString("Message")!= null){
								return json.getJSONObject("Result").getString("Message");
							}
						} catch (JSONException je) {
						}
						
						return "Unknown status code: " + statusCode;
			}
		} else if (e instanceof IOException) { 
			if(e instanceof UnknownHostException || isUnknownHostException(e) || e instanceof HttpHostConnectException) {
				return "No internet connection";
			} else if(e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
				return "Timed out to connect to server";
			} else if(isEmptyString(message)) {
				return "Connection problem";
			}
		}
		
		// IO errors with a non-empty message, and all other exceptions, end here.
		return isEmptyString(message) ? "Unhandled exception" : message;
	}
}
