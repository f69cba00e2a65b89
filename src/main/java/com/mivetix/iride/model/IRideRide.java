/*
 * Builds a ride record from a JSON object holding confirmation numbers, status, pickup time,
 * total, an optional driver and a "stops" array. Pickup and destination addresses come from the
 * first and last stops; stops in between are ignored. In the multi-stop case, the constructor also
 * makes the new ride the current one in Global when its confirmation number matches
 * Global.activeConfNum. toSerializable and fromSerializable carry the same fields through a
 * private Serializable holder. Each Address is packed to bytes with ParcelableUtil and unpacked
 * with Address.CREATOR. getView returns null.
 */
package com.mivetix.iride.model;

import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.ParcelableUtil;
import com.mivetix.iride.interfaces.Item;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IRideRide implements Item {

    private static final String TAG = "IRideRide";


    private IRideDriver driver;
    private Address pickupLocation;
    /**
     * Set only when there are at least two stops and the last stop's latitude is not empty;
     * otherwise it stays null.
     */
    private Address destinationLocation;
    private String affiliateConfirmationNumber;
    private String confirmationNumber;
    private String confirmationNumberToShow;
    private String status;
    private String pickupTime;
    private String total;



    public IRideRide() {
    }

    /**
     * Required keys are read with getString, and a JSONException is printed and swallowed. The
     * object is still built: fields set before the failure keep their values, and later ones stay
     * null. A NumberFormatException from Double.parseDouble is not a JSONException, so it is not
     * caught here and leaves the constructor.
     */
    public IRideRide(JSONObject iRideRide) {
        Console.wtf("IRideRide" , "new IRIDE " + iRideRide.toString());

        try {
            setAffiliateConfirmationNumber(iRideRide.getString("affiliate_number"));
            setConfirmationNumber(iRideRide.getString("confirmation_number"));
            setConfirmationNumberToShow(iRideRide.getString("confirmation_to_show"));
            setStatus(iRideRide.getString("status"));


            // Any status containing "offered" in any case, such as "Offered" or "ReOffered", is
            // replaced by "New" before it is logged or used.
            if (getStatus().toLowerCase().contains("offered")) {
                setStatus("New");
            }
            Console.wtf("IRideRide" , "setting stays " + getStatus());

            setPickupTime(iRideRide.getString("pickup_time"));
            setTotal(iRideRide.getString("total"));

            Console.wtf("IRideRide" , "1");

            // optJSONObject gives null when "driver" is absent or not an object, and driver then
            // stays null.
            JSONObject driverObject = iRideRide.optJSONObject("driver");
            Console.wtf("IRideRide", "2");
            if (driverObject != null) {
                driver = new IRideDriver(driverObject);
                Console.wtf("IRideRide", "3");
            }


            JSONArray stopsArray = iRideRide.getJSONArray("stops");
            Console.wtf("IRideRide", "4");

            // These defaults are overwritten in both non-empty branches before they are parsed.
            String lat = "0.0";
            String lon = "0.0";

            // A single stop, or stops where the last has no latitude, only gives a pickup location
            if(stopsArray.length() == 0) {
                // With no stops, neither pickupLocation nor destinationLocation is set.
                Console.wtf("IRideRide" , "5");
            }else if(stopsArray.length() == 1 || stopsArray.getJSONObject(stopsArray.length()-1).getJSONObject("Address").getString("latitude").isEmpty() ) {

                Console.wtf("IRideRide" , "c6");
                // This branch reads with getString, so a missing latitude or longitude key throws
                // and ends parsing through the catch; the other branch falls back to "0.0"
                // instead.
                lat = stopsArray.getJSONObject(0).getJSONObject("Address").getString("latitude");
                lon = stopsArray.getJSONObject(0).getJSONObject("Address").getString("longitude");
                Console.wtf("IRideRide" , "c7");


                Address pp = new Address(Locale.ENGLISH);
                Console.wtf("IRideRide" , "c8");
                pp.setAddressLine(0, stopsArray.getJSONObject(0).getJSONObject("Address").getString("address"));
                pp.setLatitude(Double.parseDouble(lat));
                pp.setLongitude(Double.parseDouble(lon));
                Console.wtf("IRideRide" , "c9");

                pickupLocation = pp;
                Console.wtf("IRideRide" , "c10");
            }   else {

                Console.wtf("IRideRide" , "6");
                // optString with "0.0" means a missing coordinate key gives 0.0 rather than an
                // exception.
                lat = stopsArray.getJSONObject(0).getJSONObject("Address").optString("latitude","0.0");
                lon = stopsArray.getJSONObject(0).getJSONObject("Address").optString("longitude", "0.0");


                Address pp = new Address(Locale.ENGLISH);
                pp.setAddressLine(0, stopsArray.getJSONObject(0).getJSONObject("Address").getString("address"));
                Console.wtf("IRideRide" , "6.5");
                pp.setLatitude(Double.parseDouble(lat));
                pp.setLongitude(Double.parseDouble(lon));

                pickupLocation= pp;


                Console.wtf("IRideRide" , "7");

                // The last stop is at index length - 1, so with 3 stops index 2 is the destination
                // and index 1 is skipped.
                lat = stopsArray.getJSONObject(stopsArray.length()-1).getJSONObject("Address").optString("latitude", "0.0");
                lon = stopsArray.getJSONObject(stopsArray.length()-1).getJSONObject("Address").optString("longitude", "0.0");


                Address dest = new Address(Locale.ENGLISH);
                dest.setAddressLine(0, stopsArray.getJSONObject(stopsArray.length()-1).getJSONObject("Address").getString("address"));
                Console.wtf("IRideRide" , "7.5");
                dest.setLatitude(Double.parseDouble(lat));
                dest.setLongitude(Double.parseDouble(lon));

                destinationLocation = dest;
                Console.wtf("IRideRide" , "8");

                // String.matches treats activeConfNum as a regular expression that must match the
                // whole confirmationNumber. This check runs only in the multi-stop branch, so a
                // single-stop or empty-stops ride is never made current here. confirmationNumber
                // is non-null because getString succeeded earlier.
                if (Global.activeConfNum != null  && confirmationNumber.matches(Global.activeConfNum)) {
                    Global.setmCurrentRide(this, "new IRideRide");
                }
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Address is Parcelable rather than Serializable, so both locations are kept as byte arrays
     * from ParcelableUtil.pack; the other fields are stored as they are.
     */
    private static class SerializableModel implements Serializable {
        private IRideDriver mSerializableDriver;
        private byte[] mSerializablePickupLocation;
        private byte[] mSerializableDestinationLocation;
        private String mSerializableAffiliateConfirmationNumber;
        private String mSerializableConfirmationNumber;
        private String mSerializableConfirmationNumberToShow;
        private String mSerializableStatus;
        private String mSerializablePickupTime;
        private String mSerializableTotal;


        private IRideDriver getDriver() {
            return mSerializableDriver;
        }

        private Address getPickupLocation() {
            return ParcelableUtil.unpack(mSerializablePickupLocation, Address.CREATOR);
        }

        private Address getDestinationLocation() {
            return ParcelableUtil.unpack(mSerializableDestinationLocation, Address.CREATOR);
        }

        private String getAffiliateConfirmationNumber() {
            return mSerializableAffiliateConfirmationNumber;
        }

        private String getConfirmationNumber() {
            return mSerializableConfirmationNumber;
        }

        private String getStatus() {
            return mSerializableStatus;
        }

        private String getPickupTime() {
            return mSerializablePickupTime;
        }

        public String getTotal() {
            return mSerializableTotal;
        }

        public String getConfirmationNumberToShow() {
            return mSerializableConfirmationNumberToShow;
        }
    }

    /**
     * Returns null for anything that is not this class's own holder, including null and the holder
     * from Ride. It uses the empty constructor, so nothing is logged and Global is not touched.
     */
    public static IRideRide fromSerializable(Serializable serializable) {
        if (serializable instanceof SerializableModel) {
            SerializableModel serializableModel = (SerializableModel) serializable;
            IRideRide ride = new IRideRide();
            ride.driver = serializableModel.getDriver();
            ride.pickupLocation = serializableModel.getPickupLocation();
            ride.destinationLocation = serializableModel.getDestinationLocation();
            ride.affiliateConfirmationNumber = serializableModel.getAffiliateConfirmationNumber();
            ride.confirmationNumber = serializableModel.getConfirmationNumber();
            ride.confirmationNumberToShow = serializableModel.getConfirmationNumberToShow();
            ride.status = serializableModel.getStatus();
            ride.pickupTime = serializableModel.getPickupTime();
            ride.total = serializableModel.getTotal();

            return ride;
        }
        return null;
    }


    @Override
    public String toString() {
        // Only the driver, confirmation number and status appear; locations, time and total are
        // left out.
        return "IRideRide{" +
                "driver=" + driver +
                ", confirmationNumber='" + confirmationNumber + '\'' +
                ", status='" + status + '\'' +
                '}';
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public IRideDriver getDriver() {
        return driver;
    }

    public void setDriver(IRideDriver driver) {
        this.driver = driver;
    }

    public Address getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(Address pickupLocation) {
        this.pickupLocation = pickupLocation;
    }

    /**
     * Throws NullPointerException when pickupLocation is null, as after a ride with no stops.
     */
    public LatLng getPickupLatLng() {
        return new LatLng(pickupLocation.getLatitude(), pickupLocation.getLongitude());
    }

    public Address getDestinationLocation() {
        return destinationLocation;
    }

    public void setDestinationLocation(Address destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public String getConfirmationNumberToShow() {
        return confirmationNumberToShow;
    }

    public void setConfirmationNumberToShow(String confirmationNumberToShow) {
        this.confirmationNumberToShow = confirmationNumberToShow;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getAffiliateConfirmationNumber() {
        return affiliateConfirmationNumber;
    }

    public void setAffiliateConfirmationNumber(String affiliateConfirmationNumber) {
        this.affiliateConfirmationNumber = affiliateConfirmationNumber;
    }



    /**
     * Copies every field into a new holder that fromSerializable turns back into an equivalent
     * ride.
     */
    public Serializable toSerializable() {

        SerializableModel serializableModel = new SerializableModel();
        serializableModel.mSerializableDriver = this.driver;
        serializableModel.mSerializablePickupLocation = ParcelableUtil.pack(pickupLocation);
        serializableModel.mSerializableDestinationLocation = ParcelableUtil.pack(destinationLocation);
        serializableModel.mSerializableAffiliateConfirmationNumber = affiliateConfirmationNumber;
        serializableModel.mSerializableConfirmationNumber = confirmationNumber;
        serializableModel.mSerializableConfirmationNumberToShow = confirmationNumberToShow;
        serializableModel.mSerializableStatus = status;
        serializableModel.mSerializablePickupTime = pickupTime;
        serializableModel.mSerializableTotal = total;

        return serializableModel;
    }



    /**
     * No view is built for this item; callers receive null.
     */
    @Override
    public View getView(LayoutInflater inflater) {
        return null;
    }
}
