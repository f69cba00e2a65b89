/*
 * Keeps the service types parsed from a server response and the currently selected service and
 * vehicle type as shared static state. updateFilters rebuilds the service list from JSON and then
 * either picks the configured defaults, when nothing is selected, or carries the old selection
 * over to the new list by ID, reporting the outcome as an UpdateStatus. findAnyCar temporarily
 * walks every service and vehicle pair, changing the selection while it asks NearbyCarsDetector
 * for cars, and restores the earlier selection when none are found. isFilterSet tells callers
 * whether both halves of the selection exist.
 */
package com.mivetix.iride.runtime;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.model.ServiceType;
import com.mivetix.iride.model.VehicleType;
import com.mivetix.iride.res.AssemblyConfig;
import com.mivetix.iride.services.detectors.NearbyCarsDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton to keep track of the currently selected service and vehicle type
 */
public class VehicleFilter {
	static String TAG = "VehicleFilter";
	private static final String SERVICE = "Service";
	private static final String VEHICLE_TYPES = "VehicleTypes";
	private static final String ID = "ID";
	private static final String MAX_PASSENGER = "MaxPassenger";
	private static final String TYPE = "Type";
	private static final String DESCRIPTION = "Description";
	
	private static final int DEFAULT_INDEX = 0;


	/**
	 * True only when both a service type and a vehicle type are selected.
	 */
	public static boolean isFilterSet() {
		return !(mCurrentServiceType == null ||mCurrentVehicleType == null);
	}
	
	/**
	 * Result of updateFilters: NOT_FOUND for an empty service array or any parse error, CHANGED
	 * when the selection was set or moved, NOTHING_CHANGED when both old IDs still exist.
	 */
	public enum UpdateStatus {
		NOTHING_CHANGED,
		CHANGED,
		NOT_FOUND
	}
	
	/**
	 * Shared between the findAnyCar loops and the onFound callback; the loops read it to stop and
	 * to decide whether to restore the old selection.
	 */
	static boolean foundCar = false;

	/**
	 * Used only when nothing is selected: the service is looked up by service ID, the vehicle by
	 * vehicle class within that service.
	 */
	private static int mDefaultServiceType = 2;
	private static int mDefaultVehicleClass = 2045;

	private static ServiceType[] mServiceTypes;

	public static int getmDefaultVehicleClass() {
		return mDefaultVehicleClass;
	}

	public static void setmDefaultVehicleClass(int mDefaultVehicleClass) {
		VehicleFilter.mDefaultVehicleClass = mDefaultVehicleClass;
	}

	public static int getmDefaultServiceType() {
		return mDefaultServiceType;
	}

	public static void setmDefaultServiceType(int mDefaultServiceType) {
		VehicleFilter.mDefaultServiceType = mDefaultServiceType;
	}

	private static ServiceType mCurrentServiceType;
	private static VehicleType mCurrentVehicleType;

	/**
	 * Compares by mID rather than by reference, so a freshly parsed object matches the old
	 * selection; returns -1 when absent.
	 */
	public static int indexOfServiceType(ServiceType[] serviceTypes, ServiceType serviceType) {
		for(int i=0; i<serviceTypes.length; i++) {
			if(serviceType.mID == serviceTypes[i].mID) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOfVehicleType(VehicleType[] vehicleTypes, VehicleType vehicleType) {
		for(int i=0; i<vehicleTypes.length; i++) {
			if(vehicleType.mID == vehicleTypes[i].mID) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * With both cleared, the next updateFilters call takes the default branch and selects the
	 * configured defaults.
	 */
	public static void reset() {
		setCurrentServiceType(null);
		setCurrentVehicleType(null);
	}

	/**
	 * Get mServiceTypes static variable
	 * @return ServiceType[] mServiceTypes
	 */
	public static ServiceType[] getServiceTypes() {
		return mServiceTypes;
	}
	/**
	 * Get ServiceType
	 * @return ServiceType
	 */
	public static ServiceType getCurrentServiceType() {
		return mCurrentServiceType;
	}
	/**
	 * Set ServiceType type
	 * @param currentServiceType ServiceType
	 */
	public static void setCurrentServiceType(ServiceType currentServiceType) {
		// toString on a null argument throws, which is caught only to log "null"; the assignment
		// below runs in both cases.
		try {
			Console.wtf(TAG, "setCurrentServiceType "+currentServiceType.toString());
		}catch(NullPointerException npe) {
			Console.wtf(TAG, "setCurrentServiceType null");
		}
		VehicleFilter.mCurrentServiceType = currentServiceType;
	}
	/**
	 * Get VehicleType
	 * @return VehicleType
	 */
	public static VehicleType getCurrentVehicleType() {
		return mCurrentVehicleType;
	}

	/**
	 * Set VehicleType type
	 * @param currentVehicleType VehicleType
	 */
	public static void setCurrentVehicleType(VehicleType currentVehicleType) {
		try {
			Console.wtf(TAG, "setCurrentVehicleType "+currentVehicleType.toString());
		}catch(NullPointerException npe) {
			Console.wtf(TAG, "setCurrentVehicleType null");
		}
		VehicleFilter.mCurrentVehicleType = currentVehicleType;
	}

	/**
	 * Saves the current selection, then selects each service and vehicle pair in array order,
	 * setting the ride-later flag from that vehicle type before each lookup. The first onFound
	 * sets foundCar and forwards the result; each onFailure is forwarded; the detector's
	 * onNotFound is ignored, and callback.onNotFound is sent here at most once, after the loops.
	 */
	public static void findAnyCar(Context context, LatLng location, final NearbyCarsDetector.Callback callback) {
		final VehicleType currentVehicleType = getCurrentVehicleType();
		final ServiceType currentServiceType = getCurrentServiceType();
		foundCar = false;
		Console.wtf(TAG, "findAnyCar");
		ServiceType[] types =  VehicleFilter.getServiceTypes();
		if(types != null) {
			int typesLength = types.length;
			for(int i=0; i<typesLength && !foundCar; i++) {
				VehicleFilter.setCurrentServiceType(types[i]);
				VehicleType[] vehicleTypes = types[i].getVehicleTypes();
				int vehicleTypesLength = vehicleTypes.length;
				for(int ii=0; ii<vehicleTypesLength && !foundCar; ii++) {
					VehicleFilter.setCurrentVehicleType(vehicleTypes[ii]);
					VehicleType vehicleType = vehicleTypes[ii];
					AssemblyConfig.setCarSupportsRideLater(vehicleType.mAllowRideLater);
					// Both loops stop once a lookup has found cars, so the selection and ride-later
					// flag stay on the matching type.
					if(foundCar) {
						break;
					}
					NearbyCarsDetector.getNearbyCars(context, location, new NearbyCarsDetector.Callback() {
						@Override
						public void onFound(ArrayList<JSONObject> result) {
							foundCar = true;
							callback.onFound(result);
						}

						@Override
						public void onNotFound() {

						}

						@Override
						public void onFailure(String message) {
							callback.onFailure(message);
						}
					});
				}
			}
		}
		// No lookup reported cars, so the selection saved at the start is put back before telling
		// the caller.
		if(!foundCar) {
			VehicleFilter.setCurrentServiceType(currentServiceType);
			VehicleFilter.setCurrentVehicleType(currentVehicleType);
			callback.onNotFound();
		}
	}

	/**
	 * Builds maps keyed by service ID and vehicle ID alongside the ordered array; a repeated ID
	 * overwrites the earlier map entry. mServiceTypes is replaced before parsing, so an exception
	 * part-way leaves it holding the new, partly filled array.
	 */
	public static UpdateStatus updateFilters(JSONObject jsonObject, String source) {
		Console.wtf(TAG, "updateFilters from "+source+" "+jsonObject.toString());
		Console.wtf(TAG, "updateFilters from "+source);
		try {
			JSONArray serviceArray = jsonObject.getJSONArray(SERVICE);
			int serviceArrayLength = serviceArray.length();
			if(serviceArrayLength == 0) {
				return UpdateStatus.NOT_FOUND;
			}
			HashMap<Integer, ServiceType> servicesMap = new HashMap<>();
			HashMap<Integer, VehicleType> vehicleTypesMap = new HashMap<>();
			JSONObject sObj, vObj;
			JSONArray vehicleTypesArray;
			ServiceType sType;
			VehicleType vType;
			int vehicleTypesArrayLength;
			mServiceTypes = new ServiceType[serviceArrayLength];
			for(int i=0; i<serviceArrayLength; i++) {
				sObj = serviceArray.getJSONObject(i);
				sType = new ServiceType();
				vehicleTypesArray = sObj.getJSONArray(VEHICLE_TYPES);
				vehicleTypesArrayLength = vehicleTypesArray.length();
				sType.mVehicleTypes = new VehicleType[vehicleTypesArrayLength];
				for(int ii=0; ii<vehicleTypesArrayLength; ii++) {
					vObj = vehicleTypesArray.getJSONObject(ii);
					vType = new VehicleType();
					vType.mID = Integer.parseInt(vObj.getString(ID));
					vType.mMaxPassenger = Integer.parseInt(vObj.getString(MAX_PASSENGER));
					// VehicleClass is optional and becomes -1 when absent.
					vType.mVehicleClass = Integer.parseInt(vObj.optString("VehicleClass", "-1"));
					vType.mDescription = vObj.getString(DESCRIPTION);
					vType.mType = vObj.getString(TYPE);
					// Only 0 turns ride-later off; a missing key or any other value, e.g. 2,
					// leaves it on.
					switch(vObj.optInt("RideLater", 1)) {
						case 0:
							vType.mAllowRideLater = false;
							break;
						case 1:
							vType.mAllowRideLater = true;
							break;
						default:
							vType.mAllowRideLater = true;
							break;
					}
					sType.mVehicleTypes[ii] = vType;
					vehicleTypesMap.put(vType.getID(), vType);
				}
				sType.mType = sObj.getString(TYPE);
				sType.mID = Integer.parseInt(sObj.getString(ID));
				mServiceTypes[i] = sType;
				servicesMap.put(sType.getID(), sType);
			}
			
			
			Set<Integer> testKeySet = vehicleTypesMap.keySet();
			for(int iii : testKeySet) {
				Console.wtf(TAG, "found type = " + iii);
			}
			
			
			// Default branch: the service comes from the service map by mDefaultServiceType and
			// the vehicle from that service by mDefaultVehicleClass; the vehicleType looked up
			// just below only feeds the log, and the branch always reports CHANGED.
			if(mCurrentServiceType == null || mCurrentVehicleType == null) {
				ServiceType service = servicesMap.get(mDefaultServiceType);
				Console.wtf(TAG, "setting veh type = " + mDefaultVehicleClass);
				Console.wtf(TAG, "map has type = " + vehicleTypesMap.containsKey(mDefaultVehicleClass));
				VehicleType vehicleType = vehicleTypesMap.get(mDefaultVehicleClass);
				setCurrentServiceType(service);
				setCurrentVehicleType(findVehicleTypeByClass(mDefaultVehicleClass, service));
				return UpdateStatus.CHANGED;
			}else {
				boolean serviceChanged = false;
				boolean vehicleChanged = false;

				// Carries the old selection over by ID. Example: the old service ID is now at
				// index 1, so mServiceTypes[1] is selected and serviceChanged stays false; if the
				// old vehicle ID is missing from that service, its first vehicle is taken and
				// CHANGED is returned.
				int serviceIndex = indexOfServiceType(mServiceTypes, mCurrentServiceType);
				if(serviceIndex == -1) {
					setCurrentServiceType(mServiceTypes[0]);
					serviceChanged = true;
				} else {
					// The new list's object for the same service, with its new vehicle list.
					setCurrentServiceType(mServiceTypes[serviceIndex]);
				}
				// Searches the just-updated service's vehicle list, so the vehicle selected always
				// belongs to the selected service.
				int vehicleIndex = indexOfVehicleType(mCurrentServiceType.mVehicleTypes, mCurrentVehicleType);
				if(vehicleIndex == -1) {
					setCurrentVehicleType(mCurrentServiceType.mVehicleTypes[0]);
					vehicleChanged = true;
				} else {
					setCurrentVehicleType(mCurrentServiceType.mVehicleTypes[vehicleIndex]);
				}
				if(serviceChanged || vehicleChanged) {
					return UpdateStatus.CHANGED;
				}else {
					return UpdateStatus.NOTHING_CHANGED;
				}
			}
		} catch (Exception e) {
			return UpdateStatus.NOT_FOUND;
		}
	}
	
	/**
	 * Returns the first vehicle type with the given class across all services, or null. HashMap
	 * values come in no fixed order, so when several services hold that class, which match is
	 * returned is not fixed.
	 */
	private static VehicleType findVehicleTypeByClass(int vehicleClass, HashMap<Integer, ServiceType> services) {
		VehicleType result = null;
		Object[] servicesToArray = services.values().toArray();
		int servicesLength = servicesToArray.length;
		for(int i=0; i<servicesLength; i++) {
			ServiceType service = (ServiceType) servicesToArray[i];
			VehicleType[] vTypes = service.getVehicleTypes();
			for(VehicleType type : vTypes) {
				if(type.getmVehicleClass() == vehicleClass) {
					return type;
				}
			}
		}
		return result;
	}
	/**
	 * Returns the first vehicle type in this service whose class equals vehicleClass, or null when
	 * none matches.
	 */
	private static VehicleType findVehicleTypeByClass(int vehicleClass, ServiceType serviceType) {
		VehicleType result = null;
			VehicleType[] vTypes = serviceType.getVehicleTypes();
			for(VehicleType type : vTypes) {
				if(type.getmVehicleClass() == vehicleClass) {
					return type;
				}
			}
		return result;
	}

	
}
