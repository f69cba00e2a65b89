/*
 * Keeps the most recently parsed response object of each of eight kinds in static fields shared by
 * the whole process. SuccessfulJSONResponse writes a field through its setter and then reads it
 * back through the matching getter to post it, so a later response of the same kind replaces the
 * earlier one. Each field starts as null and stays null until its setter first runs, so readers
 * must handle null until a matching response has arrived.
 */
package com.mivetix.iride.events.ottoevents;

import com.mivetix.iride.events.ottoevents.JSONPHPResponses.ActivejobResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.CheckavailabilityResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.ConfigResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.CreditcardResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.FrequentaddressesResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.GethoursResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.NearbycarsResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.ProfileResponse;

public class ResponseCache {

	/**
	 * The fields are public as well as static, so direct assignment from anywhere has the same
	 * effect as the setters, and there is one value per field for the whole process, not one per
	 * instance.
	 */
	public static ActivejobResponse lastActivejobResponse;
	public static CheckavailabilityResponse lastCheckavailabilityResponse;
	public static ConfigResponse lastConfigResponse;
	public static CreditcardResponse lastCreditcardResponse;
	public static FrequentaddressesResponse lastFrequentaddressesResponse;
	public static GethoursResponse lastGethoursResponse;
	public static NearbycarsResponse lastNearbycarsResponse;
	public static ProfileResponse lastProfileResponse;

	/**
	 * Instances hold no state because every member is static, so an instance gives access to
	 * nothing beyond what the class name already reaches.
	 */
	public ResponseCache() {
	}

	public static ConfigResponse getLastConfigResponse() {
		return lastConfigResponse;
	}

	/**
	 * Setters overwrite without any check, so passing null clears the cached value; getters return
	 * the stored reference itself.
	 */
	public static void setLastConfigResponse(ConfigResponse lastConfigResponse) {
		ResponseCache.lastConfigResponse = lastConfigResponse;
	}

	public static CreditcardResponse getLastCreditcardResponse() {
		return lastCreditcardResponse;
	}

	public static void setLastCreditcardResponse(CreditcardResponse lastCreditcardResponse) {
		ResponseCache.lastCreditcardResponse = lastCreditcardResponse;
	}

	public static ProfileResponse getLastProfileResponse() {
		return lastProfileResponse;
	}

	public static void setLastProfileResponse(ProfileResponse lastProfileResponse) {
		ResponseCache.lastProfileResponse = lastProfileResponse;
	}

	public static ActivejobResponse getLastActivejobResponse() {
		return lastActivejobResponse;
	}

	/**
	 * SuccessfulJSONResponse calls this in two cases: with the reply's Result object when Data is
	 * absent, without posting it, and with the Data object otherwise, followed by a post.
	 */
	public static void setLastActivejobResponse(ActivejobResponse lastActivejobResponse) {
		ResponseCache.lastActivejobResponse = lastActivejobResponse;
	}

	public static CheckavailabilityResponse getLastCheckavailabilityResponse() {
		return lastCheckavailabilityResponse;
	}

	public static void setLastCheckavailabilityResponse(CheckavailabilityResponse lastCheckavailabilityResponse) {
		ResponseCache.lastCheckavailabilityResponse = lastCheckavailabilityResponse;
	}

	public static FrequentaddressesResponse getLastFrequentaddressesResponse() {
		return lastFrequentaddressesResponse;
	}

	public static void setLastFrequentaddressesResponse(FrequentaddressesResponse lastFrequentaddressesResponse) {
		ResponseCache.lastFrequentaddressesResponse = lastFrequentaddressesResponse;
	}

	public static GethoursResponse getLastGethoursResponse() {
		return lastGethoursResponse;
	}

	public static void setLastGethoursResponse(GethoursResponse lastGethoursResponse) {
		ResponseCache.lastGethoursResponse = lastGethoursResponse;
	}

	public static NearbycarsResponse getLastNearbycarsResponse() {
		return lastNearbycarsResponse;
	}

	public static void setLastNearbycarsResponse(NearbycarsResponse lastNearbycarsResponse) {
		ResponseCache.lastNearbycarsResponse = lastNearbycarsResponse;
	}

}
