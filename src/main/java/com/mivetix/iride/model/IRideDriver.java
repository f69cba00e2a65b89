/*
 * Holds a driver's and a car's thirteen text values, read once in the constructor and exposed only
 * through getters, so an instance does not change after it is built. toJson writes every field
 * back under the key it was read from, so feeding its output to the constructor yields equal
 * values. Values are kept as strings whatever their JSON type.
 */
package com.mivetix.iride.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Driver and car of an IRideRide, built from the "driver" object of the socket's ride JSON. The
 * keys are lower snake case like the ride's; a missing key leaves "" in its field. toJson gives the
 * same keys back (MapWrapper reads them from the car marker's snippet).
 */
public class IRideDriver implements Serializable {

    /**
     * The constructor and toJson share these keys, so renaming one changes both what is read and
     * what is written; JSON made by toJson stays readable by the constructor only while both use
     * the same constant.
     */
    private static final String DRIVER_ID = "driver_id";
    private static final String FIRST_NAME = "driver_first";
    private static final String LAST_NAME = "driver_last";
    private static final String PHONE_NUMBER = "phone_number";
    private static final String IMAGE_PATH = "image_path";
    private static final String SERVICING_COMPANY = "company";
    private static final String CAR_NUMBER = "car_num";
    private static final String LICENSE_PLATE = "license_plate";
    private static final String COLOR = "car_color";
    private static final String YEAR = "car_year";
    private static final String MAKE = "car_make";
    private static final String MODEL = "car_model";
    private static final String VEHICLE_TYPE = "vehicle_type";

    private String driverID;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String imagePath;
    private String servicingCompany;
    private String carNumber;
    private String licensePlate;
    private String color;
    /**
     * Stored as text: a numeric car_year of 2015 becomes "2015", and toJson then writes it as the
     * string "2015", not as a number.
     */
    private String year;
    private String make;
    private String model;
    private String vehicleType;

    /**
     * The driver object must not be null. Each optString turns a present non-string value into its
     * text, for example the number 7 into "7".
     */
    public IRideDriver(JSONObject driver) {
        driverID = driver.optString(DRIVER_ID);
        firstName = driver.optString(FIRST_NAME);
        lastName = driver.optString(LAST_NAME);
        phoneNumber = driver.optString(PHONE_NUMBER);
        imagePath = driver.optString(IMAGE_PATH);
        servicingCompany = driver.optString(SERVICING_COMPANY);
        carNumber = driver.optString(CAR_NUMBER);
        licensePlate = driver.optString(LICENSE_PLATE);
        color = driver.optString(COLOR);
        year = driver.optString(YEAR);
        make = driver.optString(MAKE);
        model = driver.optString(MODEL);
        vehicleType = driver.optString(VEHICLE_TYPE);
    }

    /**
     * Writes all thirteen keys, including fields left "" because their key was absent, so the
     * output can hold keys the input lacked. No field is ever null here, so no key is dropped by
     * put.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(DRIVER_ID, driverID);
        json.put(FIRST_NAME, firstName);
        json.put(LAST_NAME, lastName);
        json.put(PHONE_NUMBER, phoneNumber);
        json.put(IMAGE_PATH, imagePath);
        json.put(SERVICING_COMPANY, servicingCompany);
        json.put(CAR_NUMBER, carNumber);
        json.put(LICENSE_PLATE, licensePlate);
        json.put(COLOR, color);
        json.put(YEAR, year);
        json.put(MAKE, make);
        json.put(MODEL, model);
        json.put(VEHICLE_TYPE, vehicleType);
        return json;
    }

    /**
     * The getters return the stored strings unchanged: never null, and "" for a key the JSON
     * lacked.
     */
    public String getDriverID() {
        return driverID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Appended to the driver-image URL of the server; with an empty base it is the whole URL.
     */
    public String getImagePath() {
        return imagePath;
    }

    public String getServicingCompany() {
        return servicingCompany;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public String getColor() {
        return color;
    }

    public String getYear() {
        return year;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getVehicleType() {
        return vehicleType;
    }
}
