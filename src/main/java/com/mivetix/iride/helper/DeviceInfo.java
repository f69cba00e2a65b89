/*
 * Collects device, network and app-version facts once into a JSON object for later retrieval; init
 * must run before getMeta returns anything other than null. Each value passes through
 * processValue, so the object holds strings with "unknown" in place of missing data. IP addresses
 * come from scanning network interfaces, while identifiers come from the telephony service.
 */
package com.mivetix.iride.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

public class DeviceInfo {
	
	/**
	 * JSON keys used in the metadata object.
	 */
	public static final String MANUFACTURER = "manufacture";
	public static final String API_LEVEL = "api_level";
	public static final String RELEASE = "release";
	public static final String IP_V4 = "ip_v4";
	public static final String IP_V6 = "ip_v6";
	public static final String DEVICE_ID = "device_id";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String SOFTWARE_VERSION = "software_version";
	public static final String NETWORK_COUNTRY = "network_country";
	public static final String NETWORK_OPERATOR_ID = "network_operator_id";
	public static final String NETWORK_NAME = "network_name";
	public static final String VERSION_NAME = "version_name";
	public static final String VERSION_CODE = "version_code";
	public static final String CPU_ABI = "cpu_abi";
	public static final String BRAND = "brand";
	
	public static final int SOURCE_ID = 1;
	
	// Unknown value constant
	private static final String UNKNOWN = "unknown";
	
	// Meta for registration module
	private static JSONObject mMetadata;

	public static JSONObject getMeta() {
		return mMetadata;
	}
	
	/**
	 * Maps null and empty strings to "unknown" and anything else to its string form; an SDK_INT of
	 * 19 becomes "19".
	 */
	private static String processValue(Object val) {
		if(val != null) {
			if(val instanceof String && ((String)val).length() == 0) {
				return UNKNOWN;
			}
			return val.toString();
		} else {
			return UNKNOWN;
		}
	}
	
	public static void init(Context context) {
		// Once set, mMetadata is never rebuilt, so later calls with another context do nothing.
		if(mMetadata == null) {
			TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			
			JSONObject deviceInfo = new JSONObject();
			
			// An exception from any put or telephony call ends filling at that key; the keys
			// already added are kept and the partial object is still stored.
			try {
				
				deviceInfo.put(MANUFACTURER, processValue(android.os.Build.MANUFACTURER));
				deviceInfo.put(API_LEVEL, processValue(android.os.Build.VERSION.SDK_INT));
				deviceInfo.put(RELEASE, processValue(android.os.Build.VERSION.RELEASE));
				deviceInfo.put(IP_V4, processValue(getIPAddress(true)));
				deviceInfo.put(IP_V6, processValue(getIPAddress(false)));
				deviceInfo.put(DEVICE_ID, processValue(telephonyManager.getDeviceId()));
				deviceInfo.put(SUBSCRIBER_ID, processValue(telephonyManager.getSubscriberId()));
				deviceInfo.put(SOFTWARE_VERSION, processValue(telephonyManager.getDeviceSoftwareVersion()));
				deviceInfo.put(NETWORK_COUNTRY, processValue(telephonyManager.getNetworkCountryIso()));
				deviceInfo.put(NETWORK_OPERATOR_ID, processValue(telephonyManager.getNetworkOperator()));
				deviceInfo.put(NETWORK_NAME, processValue(telephonyManager.getNetworkOperatorName()));
				deviceInfo.put(VERSION_NAME, processValue(getVersionName(context)));
				deviceInfo.put(VERSION_CODE, processValue(getVersionCode(context)));
				deviceInfo.put(CPU_ABI, processValue(android.os.Build.CPU_ABI));
				deviceInfo.put(BRAND, processValue(android.os.Build.BRAND));
			} catch (Exception e) {
			}
			
			mMetadata = deviceInfo;
		}
	}
	
	/**
	 * Returns the first non-loopback address of the requested family in interface order, or null
	 * when none is found or enumeration throws, which processValue turns into "unknown".
	 */
	private static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for(NetworkInterface networkInterface : interfaces) {
				List<InetAddress> addressList = Collections.list(networkInterface.getInetAddresses());
				for(InetAddress address : addressList) {
					if(!address.isLoopbackAddress()) {
						// Uppercasing makes IPv6 hex digits capital, such as "FE80::1"; IPv4
						// strings are unaffected.
						String sAddress = address.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddress);
						if(useIPv4) {
							if(isIPv4) {
								return sAddress;
							}
						} else {
							if(!isIPv4) {
								// For "FE80::1%WLAN0" the index is 7, giving "FE80::1".
								int delim = sAddress.indexOf('%'); // drop IPv6 zone suffix
								return delim<0 ? sAddress : sAddress.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ex) {}
		
		return null;
	}
	
	private static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.versionName;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns a boxed Integer so a lookup failure can yield null and become "unknown" rather than
	 * a zero code.
	 */
	private static Integer getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.versionCode;
		} catch (Exception e) {
			return null;
		}
	}
	
}
