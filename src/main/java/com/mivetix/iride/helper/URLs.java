/*
 * Holds relative endpoint paths for the app's HTTP requests, grouped by region comments into
 * anonymous, user and OAuth calls. Several constants share one path, so the constant alone does
 * not tell those requests apart.
 */
package com.mivetix.iride.helper;

public interface URLs {
    // region External
    // region Anonymous
    String LOGIN = "login";
    String MULTI_ACCOUNT = "multilogin";
    String GET_CONFIG = "config";
    String GET_NEARBY_CARS = "nearbycars";
    String GET_PICKUP_POINTS = "pickuppoints";

    /**
     * Find the UDF linked to user type input
     */
    String FIND_UDF = "udfs";

    /**
     * Validate UDF fields
     */
    String VALIDATE_UDF = "validateUDF";

    String GET_HOURS = "gethours";
    String POST_PRICE_BREAKDOWN = "pricebreakdown";

    // endregion

    // region User
    String CANCEL_RESERVATION = "reservation";
    String CHECK_AVAILABILITY = "checkavailability";
    String CREATE_PROFILE = "profile";
    /**
     * Same path as CREATE_PROFILE and GET_PROFILE.
     */
    String UPDATE_PROFILE = "profile";
    /**
     * CREATE, UPDATE and REMOVE_CREDIT_CARD and GET_CREDIT_CARDS all resolve to "creditcard".
     */
    String CREATE_CREDIT_CARD = "creditcard";
    String UPDATE_CREDIT_CARD = "creditcard";
    String REMOVE_CREDIT_CARD = "creditcard";
    String RECOVER_PASSWORD = "password/recovery";
    String UPDATE_PASSWORD = "password";
    String VALIDATE_PROMO_CODE = "validatepromocode";
    // endregion

    // region Oauth
    String GET_PROFILE = "profile";
    String GET_CREDIT_CARDS = "creditcard";
    /**
     * CREATE and UPDATE_RESERVATION share "reservation" with CANCEL_RESERVATION.
     */
    String CREATE_RESERVATION = "reservation";
    String UPDATE_RESERVATION = "reservation";
    String GET_PAST_RIDES = "pastrides";
    /**
     * These rides paths are separate endpoints from "pastrides" and "upcomingrides".
     */
    String GET_FUTURE_RIDES_OAUTH = "rides/future";
    String GET_PAST_RIDES_OAUTH = "rides/past";
    String GET_FREQUENT_ADDRESS = "frequentaddresses";
    /**
     * GET_CHARGES and SUBMIT_CHARGES share "charges".
     */
    String GET_CHARGES = "charges";
    String SUBMIT_CHARGES = "charges";
    String GET_UPCOMING_RIDES = "upcomingrides";
    String GET_ACTIVE_JOB = "activejob";
    String GET_JOB_STATUS = "jobstatus";
    String SUBMIT_RATING = "rating";

    // endregion
    // endregion
}
