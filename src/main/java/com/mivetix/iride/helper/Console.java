package com.mivetix.iride.helper;

import android.content.Context;
import android.util.Log;

import com.mivetix.iride.R;
import com.mivetix.iride.application.IRideApplication;

/**
 * Good delimiters: -------, =======, ~~~~~~~, #######
 */
public class Console {
	
	private static final String TAG = "Console";
	
	/**
	 * While this is true, every level logs on every device and the developer-device check does not
	 * change the outcome.
	 */
	private static boolean alwaysShowLogs = true;
	private static boolean isDevDevice = false;
	
	private Console() {}
	
	/**
	 * A null message is logged as a warning under Console's own tag and treated as an empty
	 * string. Messages longer than 4137 characters are cut to their first 4137.
	 */
	private static String processMessage(String tag, String message) {
		if(message == null) {
			Log.w(TAG, "[" + tag + "] message was NULL");
			message = "";
		}
		return message.length() > 4137 ? message.substring(0, 4137) : message;
	}

	/**
	 * Send a {@link android.util.Log#INFO} log message.
	 * 
	 * @param tag
	 *			  Used to identify the source of a log message. It usually identifies the class or activity where
	 *			  the log call occurs.
	 * @param message
	 *			  The message you would like logged.
	 */
	public static void i(String tag, String message) {
		message = processMessage(tag, message);
		if(isDeveloperDevice() || alwaysShowLogs) {
			Log.i(tag, message);
		}
	}
	
	/**
	 * Send a {@link android.util.Log#VERBOSE} log message.
	 * 
	 * @param tag
	 *			  Used to identify the source of a log message. It usually identifies the class or activity where
	 *			  the log call occurs.
	 * @param message
	 *			  The message you would like logged.
	 */
	public static void v(String tag, String message) {
		message = processMessage(tag, message);
		if(isDeveloperDevice() || alwaysShowLogs) {
			Log.v(tag, message);
		}
	}
	
	/**
	 * Send a {@link android.util.Log#DEBUG} log message.
	 * 
	 * @param tag
	 *			  Used to identify the source of a log message. It usually identifies the class or activity where
	 *			  the log call occurs.
	 * @param message
	 *			  The message you would like logged.
	 */
	public static void d(String tag, String message) {
		message = processMessage(tag, message);
		if(isDeveloperDevice() || alwaysShowLogs) {
			Log.d(tag, message);
		}
	}
	
	/**
	 * Send a {@link android.util.Log#WARN} log message.
	 * 
	 * @param tag
	 *			  Used to identify the source of a log message. It usually identifies the class or activity where
	 *			  the log call occurs.
	 * @param message
	 *			  The message you would like logged.
	 */
	public static void w(String tag, String message) {
		message = processMessage(tag, message);
		if(isDeveloperDevice() || alwaysShowLogs) {
			Log.w(tag, message);
		}
	}
	
	/**
	 * Send a {@link android.util.Log#ERROR} log message.
	 * 
	 * @param tag
	 *			  Used to identify the source of a log message. It usually identifies the class or activity where
	 *			  the log call occurs.
	 * @param message
	 *			  The message you would like logged.
	 */
	public static void e(String tag, String message) {
		message = processMessage(tag, message);
		if(isDeveloperDevice() || alwaysShowLogs) {
			Log.e(tag, message);
		}
	}
	
	/**
	 * Send a {@link android.util.Log#ASSERT} log message.
	 * 
	 * @param tag
	 *			  Used to identify the source of a log message. It usually identifies the class or activity where
	 *			  the log call occurs.
	 * @param message
	 *			  The message you would like logged.
	 */
	public static void wtf(String tag, String message) {
		message = processMessage(tag, message);
		if(isDeveloperDevice() || alwaysShowLogs) {
			Log.wtf(tag, message);
		}
	}
	
	/**
	 * Only a positive result is cached. A false result is recomputed on every call until the
	 * context is available and the ID matches.
	 */
	public static boolean isDeveloperDevice() {
		if(isDevDevice) return true;
		
		try {
			Context context = IRideApplication.getContext();
			if(context != null) {
				// Both resource strings are used as regular expressions, so any regex
				// metacharacters in them change what matches.
				isDevDevice = Utils.getDeviceID(context).matches(context.getString(R.string.DEVELOPER_GENY))
						|| Utils.getDeviceID(context).matches(context.getString(R.string.DEVELOPER_NATE_LG_PHONE_ID));
			}
			return isDevDevice;
		} catch (Exception e) {
			Log.e(TAG, "something went wrong, probably null context");
			e.printStackTrace();
		}
		
		// An exception here always yields false and is never cached.
		return false;
	}
}
