/*
 * Holds a vehicle and its driver for use as a list item, filled from a JSON object or restored
 * from a Serializable snapshot. Because LatLng is a Parcelable rather than a Serializable,
 * toSerializable copies the fields into a private nested class and stores the location as packed
 * bytes. fromSerializable unpacks those bytes back into a new Car, so only objects made by
 * toSerializable can be restored. getView returns null, so this item supplies no view of its own.
 */
package com.mivetix.iride.model;

import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.helper.ParcelableUtil;
import com.mivetix.iride.interfaces.Item;

import java.io.Serializable;

import org.json.JSONObject;

public class Car implements Item {
    private static final String TAG = "Car Model";
    private LatLng mCarLocation;
    private String mCarNumber;
    private String mLicensePlate;
    private String mCarID;
    private String mDriverFirstName;
    private String mDriverLastName;
    private String mPhoneNumber;


    /**
     * Leaves every field null; fromSerializable uses it and then assigns the fields directly.
     */
    public Car(){

    }

    public Car(JSONObject jsonObject){
        try {
            // matches treats N/A as a pattern, which here works as an exact comparison, so only
            // the literal plate N/A selects placeholders. In that case the location is (0,0) and
            // number, plate and ID become Unknown, while driver names and phone still come from
            // the JSON.
            if(jsonObject.getString("licensePlate").matches("N/A")){
                mCarLocation = new LatLng(0,0);
                mCarNumber = "Unknown";
                mLicensePlate = "Unknown";
                mCarID = "Unknown";
                mDriverFirstName = jsonObject.getString("DriverFirstName");
                mDriverLastName = jsonObject.getString("DriverLastName");
                mPhoneNumber = jsonObject.getString("CompanyTelephone");


            }else {
                // A missing or non-numeric Latitude or Longitude is swallowed here, leaving the
                // location null while the other fields are still read.
                try {
                    mCarLocation = new LatLng(jsonObject.getDouble("Latitude"), jsonObject.getDouble("Longitude"));
                } catch (Exception e) {
                }
                // Any missing key from here on throws to the outer catch, which swallows it.
                // Fields read before the failure keep their values and the rest stay null; a
                // missing licensePlate leaves every field null.
                mCarNumber = jsonObject.getString("carNumber");
                mLicensePlate = jsonObject.getString("licensePlate");
                mCarID = jsonObject.getString("carId");
                mDriverFirstName = jsonObject.getString("DriverFirstName");
                mDriverLastName = jsonObject.getString("DriverLastName");
                mPhoneNumber = jsonObject.getString("CompanyTelephone");
            }
        }catch (Exception e){

        }
    }

    /**
     * Returns null for any object other than this class's private snapshot type, including null.
     */
    public static Car fromSerializable(Serializable o){
        if(o instanceof SerializableModel){
            SerializableModel model = (SerializableModel)o;
            Car car = new Car();
            car.mCarLocation = model.getCarLocation();
            car.mCarNumber = model.getCarNumber();
            car.mLicensePlate = model.getLicensePlate();
            car.mCarID = model.getCarID();
            car.mDriverFirstName = model.getDriverFirstName();
            car.mDriverLastName = model.getDriverLastName();
            car.mPhoneNumber = model.getPhoneNumber();
            return car;
        }
        return null;
    }

    public LatLng getCarLocation() {
        return mCarLocation;
    }

    public void setCarLocation(LatLng carLocation) {
        this.mCarLocation = carLocation;
    }

    public String getCarNumber() {
        return mCarNumber;
    }

    public void setCarNumber(String carNumber) {
        this.mCarNumber = carNumber;
    }

    public String getLicensePlate() {
        return mLicensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.mLicensePlate = licensePlate;
    }

    public String getCarId() {
        return mCarID;
    }

    public void setCarId(String carId) {
        this.mCarID = carId;
    }

    public String getDriverFirstName(){
        return  mDriverFirstName;
    }

    public void setDriverFirstName(String driverFirstName){
        this.mDriverFirstName = driverFirstName;
    }

    public String getDriverLastName(){
        return mDriverLastName;
    }

    public void setDriverLastName(String driverLastName){
        this.mDriverLastName = driverLastName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    public Serializable toSerializable(){
        SerializableModel model = new SerializableModel();
        // The location is stored as bytes from ParcelableUtil so the snapshot can go through Java
        // serialization. getCarLocation in the nested class reverses this with LatLng.CREATOR.
        model.mSerializableCarLocation = ParcelableUtil.pack(this.mCarLocation);
        model.mSerializableCarNumber = this.mCarNumber;
        model.mSerializableLicensePlate = this.mLicensePlate;
        model.mSerializableCarID = this.mCarID;
        model.mSerializableDriverFirstName = this.mDriverFirstName;
        model.mSerializableDriverLastName = this.mDriverLastName;
        model.mSerializablePhoneNumber = this.mPhoneNumber;
        return model;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        return null;
    }


    /**
     * Snapshot with the same fields as Car. Because it is private, only Car can create or read it,
     * which is why fromSerializable checks for this exact type.
     */
    private static class SerializableModel implements Serializable{
        private byte[] mSerializableCarLocation;
        private String mSerializableCarNumber;
        private String mSerializableLicensePlate;
        private String mSerializableCarID;
        private String mSerializableDriverFirstName;
        private String mSerializableDriverLastName;
        private String mSerializablePhoneNumber;

        private LatLng getCarLocation() {
            return ParcelableUtil.unpack(mSerializableCarLocation,LatLng.CREATOR);
        }

        private String getCarNumber() {
            return mSerializableCarNumber;
        }

        private String getLicensePlate() {
            return mSerializableLicensePlate;
        }

        private String getCarID() {
            return mSerializableCarID;
        }

        private String getDriverFirstName(){
            return mSerializableDriverFirstName;
        }

        private String getDriverLastName(){
            return mSerializableDriverLastName;
        }

        private String getPhoneNumber() {
            return mSerializablePhoneNumber;
        }
    }
}
