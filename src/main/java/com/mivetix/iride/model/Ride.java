/*
 * Builds a ride from a JSON object with capitalized keys: "StopsArray", "Pricing",
 * "AirportInformation", "CarNumber" and so on. It fills pickup and optional destination addresses,
 * confirmation numbers, status, pickup time, price, a Car and flight details. fromJSON returns
 * null on any exception, so a Ride from it is either complete for every required key or absent.
 * toSerializable and fromSerializable round-trip the same fields. The car passes through Car's own
 * serializable form, and each Address is packed to bytes with ParcelableUtil.
 */
package com.mivetix.iride.model;

import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;

import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.ParcelableUtil;
import com.mivetix.iride.interfaces.Item;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ride implements Item {

    private static final String TAG = "Ride";

    private String affiliateConfirmationNumber;
    private String confirmationNumber;
    private String confirmationNumberToShow;
    private String status;
    private String pickupTime;
    private String price;
    private Car car;
    private Address pickupLocation;
    private Address destinationLocation;

    /**
     * Flight fields are filled only by fromJSON, fromSerializable or their setters.
     */
    private String mFlightTime;
    private String mAirline;
    private String mFlightNumber;
    private String mTerminal;

    public Ride() {

    }

    /**
     * Only the confirmation number is set; car and every other field stay null.
     */
    public Ride(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }





    /**
     * Every comma becomes a dot before parsing, so "40,7128" gives 40.7128. A value such as
     * "1,234.5" becomes "1.234.5", which Double.parseDouble rejects with NumberFormatException.
     * Null input throws NullPointerException.
     */
    private static double parseDouble(String doubleString) {
        if (doubleString.contains(",")) {
            doubleString = doubleString.replace(',', '.');
        }
        return Double.parseDouble(doubleString);
    }


    /**
     * The car is held as the Serializable that Car.toSerializable returns. Addresses are held as
     * packed Parcel bytes, because Address is not Serializable.
     */
    private static class SerializableModel implements Serializable {
        private Serializable mSerializableCar;
        private byte[] mSerializablePickupLocation;
        private byte[] mSerializableDestinationLocation;
        private String mSerializableAffiliateConfirmationNumber;
        private String mSerializableConfirmationNumber;
        private String mSerializableConfirmationNumberToShow;
        private String mSerializableStatus;
        private String mSerializablePickupTime;
        private String mSerializablePrice;

        private String mSerializableFlightTime;
        private String mSerializableAirline;
        private String mSerializableFlightNumber;
        private String mSerializableTerminal;

        public Car getCar() {
            return Car.fromSerializable(mSerializableCar);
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

        private String getPrice() {
            return mSerializablePrice;
        }

        private String getFlightTime() {
            return mSerializableFlightTime;
        }

        private String getAirline() {
            return mSerializableAirline;
        }

        private String getFlightNumber() {
            return mSerializableFlightNumber;
        }

        private String getTerminal() {
            return mSerializableTerminal;
        }

        public String getConfirmationNumberToShow() {
            return mSerializableConfirmationNumberToShow;
        }
    }

    /**
     * Returns null unless given this class's own holder; Ride's and IRideRide's holders are not
     * interchangeable.
     */
    public static Ride fromSerializable(Serializable serializable) {
        if (serializable instanceof SerializableModel) {
            SerializableModel serializableModel = (SerializableModel) serializable;
            Ride ride = new Ride();
            ride.car = serializableModel.getCar();
            ride.pickupLocation = serializableModel.getPickupLocation();
            ride.destinationLocation = serializableModel.getDestinationLocation();
            ride.affiliateConfirmationNumber = serializableModel.getAffiliateConfirmationNumber();
            ride.confirmationNumber = serializableModel.getConfirmationNumber();
            ride.confirmationNumberToShow = serializableModel.getConfirmationNumberToShow();
            ride.status = serializableModel.getStatus();
            ride.pickupTime = serializableModel.getPickupTime();
            ride.price = serializableModel.getPrice();

            ride.mFlightTime = serializableModel.getFlightTime();
            ride.mAirline = serializableModel.getAirline();
            ride.mFlightNumber = serializableModel.getFlightNumber();
            ride.mTerminal = serializableModel.getTerminal();
            return ride;
        }
        return null;
    }


    /**
     * Any exception, whether a missing key, an empty StopsArray making getJSONObject(0) fail, or a
     * bad number in parseDouble, is logged and turns into a null return. Callers must check for
     * null.
     */
    public static Ride fromJSON(JSONObject jsonRide) {
        Ride ride = new Ride();

        Address address = new Address(Locale.ENGLISH);
        JSONArray stopsArray;
        try {
            stopsArray = jsonRide.getJSONArray("StopsArray");
            int n = stopsArray.length();

            address.setSubThoroughfare(stopsArray.getJSONObject(0).getJSONObject("Address").getString("FormattedAddress")); // addressLine
            address.setThoroughfare(stopsArray.getJSONObject(0).getJSONObject("Address").getString("FormattedAddress")); // street
            address.setLocality(stopsArray.getJSONObject(0).getJSONObject("Address").getString("City")); // city
            address.setAdminArea(stopsArray.getJSONObject(0).getJSONObject("Address").getString("State"));
            address.setPostalCode(stopsArray.getJSONObject(0).getJSONObject("Address").getString("FormattedAddress"));
            address.setAddressLine(0, stopsArray.getJSONObject(0).getJSONObject("Address").getString("FormattedAddress"));
            address.setLatitude(parseDouble(stopsArray.getJSONObject(0).getJSONObject("Address").getString("Latitude"))); // addressLat
            address.setLongitude(parseDouble(stopsArray.getJSONObject(0).getJSONObject("Address").getString("Longitude"))); // addressLon
            // Country is fixed to "United States" and "USA" whatever the JSON says.
            address.setCountryName("United States");
            address.setCountryCode("USA");
            ride.setPickupLocation(address);

            // With one stop, n - 1 is 0, so the pickup stop is reused as the destination. When the
            // last FormattedAddress is "TBD" in any case, destinationLocation stays null.
            if (!stopsArray.getJSONObject(n - 1).getJSONObject("Address").getString("FormattedAddress").equalsIgnoreCase("TBD")) {
                Address dest = new Address(Locale.ENGLISH);
                dest.setSubThoroughfare(stopsArray.getJSONObject(n - 1).getJSONObject("Address").getString("FormattedAddress")); // addressLine
                dest.setThoroughfare(stopsArray.getJSONObject(n - 1).getJSONObject("Address").getString("FormattedAddress")); // street
                dest.setLocality(stopsArray.getJSONObject(n - 1).getJSONObject("Address").getString("City")); // city
                dest.setAdminArea(stopsArray.getJSONObject(n - 1).getJSONObject("Address").getString("State"));
                dest.setPostalCode(stopsArray.getJSONObject(n - 1).getJSONObject("Address").getString("FormattedAddress"));
                dest.setAddressLine(0, stopsArray.getJSONObject(n - 1).getJSONObject("Address").getString("FormattedAddress"));
                String lat = stopsArray.getJSONObject(n - 1).getJSONObject("Address").getString("Latitude");
                String lon = stopsArray.getJSONObject(n - 1).getJSONObject("Address").getString("Longitude");
                // getString turns a JSON null into the text "null", which this check catches along
                // with empty strings. If either coordinate is unusable, both are set to 0.0.
                if (lat != null && lat.length() > 0 && !lat.matches("null") && lon != null && lon.length() > 0 && !lon.matches("null")) {
                    dest.setLatitude(parseDouble(lat)); // addressLat
                    dest.setLongitude(parseDouble(lon)); // addressLon
                } else {
                    dest.setLatitude(0.0);
                    dest.setLongitude(0.0);
                }
                dest.setCountryName("United States");
                dest.setCountryCode("USA");
                ride.setDestinationLocation(dest);
            }



            // Falls back to ConfirmationNumber when AffiliateConfirmationNumber is missing, empty
            // or "null" in any case. For example, "" with ConfirmationNumber "A123" gives "A123".
            String affiliateConfirmationNumber = jsonRide.optString("AffiliateConfirmationNumber", null);
            if (affiliateConfirmationNumber == null || affiliateConfirmationNumber.length() < 1 || affiliateConfirmationNumber.equalsIgnoreCase("null"))
                affiliateConfirmationNumber = jsonRide.getString("ConfirmationNumber");
            ride.setAffiliateConfirmationNumber(affiliateConfirmationNumber);

            ride.setConfirmationNumber(jsonRide.getString("ConfirmationNumber"));

            // optString without a fallback gives "" when "confirmation_to_show" is absent.
            ride.setConfirmationNumberToShow(jsonRide.optString("confirmation_to_show"));

            // Car reads from the whole ride object; CarNumber is then required, and its absence
            // makes fromJSON return null.
            Car car = new Car(jsonRide);
            car.setCarNumber(jsonRide.getString("CarNumber"));
            ride.setCar(car);

            ride.setStatus(jsonRide.getString("Status"));

            // Same mapping as IRideRide: any status containing "offered" becomes "New".
            if (ride.getStatus().toLowerCase().contains("offered")) {
                ride.setStatus("New");
            }

            ride.setPickupTime(jsonRide.getString("PickupTime"));

            ride.setPrice(jsonRide.getJSONObject("Pricing").getString("Total"));

            // Tries "AirlineName", then "Airline", using "null" as the not-found marker. If both
            // are missing or literally "null", the result is "". AirportInformation itself is
            // required, and its absence makes the whole ride null.
            ride.mAirline = jsonRide.getJSONObject("AirportInformation").optString("AirlineName","null");
            if(ride.mAirline.equals("null")){
                ride.mAirline = jsonRide.getJSONObject("AirportInformation").optString("Airline","null");
                if(ride.mAirline.equals("null")){
                    ride.mAirline="";
                }
            }
            // FlightTime, FlightNumber and Terminal are required, unlike the airline name.
            ride.mFlightTime = jsonRide.getJSONObject("AirportInformation").getString("FlightTime");
            ride.mFlightNumber = jsonRide.getJSONObject("AirportInformation").getString("FlightNumber");
            ride.mTerminal = jsonRide.getJSONObject("AirportInformation").getString("Terminal");


        } catch (Exception e) {
            Console.wtf(TAG, "errorFromJSON " + e.toString());
            return null;
        }
        return ride;
    }


    public String getAffiliateConfirmationNumber() {
        return affiliateConfirmationNumber;
    }

    public void setAffiliateConfirmationNumber(String affiliateConfirmationNumber) {
        this.affiliateConfirmationNumber = affiliateConfirmationNumber;
    }

    public String getFlightTime() {
        return mFlightTime;
    }

    public String getAirline() {
        return mAirline;
    }

    public String getFlightNumber() {
        return mFlightNumber;
    }

    public String getTerminal() {
        return mTerminal;
    }

    public Car getCar() {
        return car;
    }

    public void setCar(Car car) {
        this.car = car;
    }

    public Address getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(Address pickupLocation) {
        this.pickupLocation = pickupLocation;
    }

    public Address getDestinationLocation() {
        return destinationLocation;
    }

    public void setDestinationLocation(Address destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public void setmFlightTime(String mFlightTime) {
        this.mFlightTime = mFlightTime;
    }

    public void setmAirline(String mAirline) {
        this.mAirline = mAirline;
    }

    public void setmFlightNumber(String mFlightNumber) {
        this.mFlightNumber = mFlightNumber;
    }

    public void setmTerminal(String mTerminal) {
        this.mTerminal = mTerminal;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getConfirmationNumberToShow() {
        return confirmationNumberToShow;
    }

    public void setConfirmationNumberToShow(String confirmationNumberToShow) {
        this.confirmationNumberToShow = confirmationNumberToShow;
    }

    @Override
    public String toString() {
        // Only pickup time and confirmation number are shown.
        return "Ride{" +
                "pickupTime='" + pickupTime + '\'' +
                ", confirmationNumber='" + confirmationNumber + '\'' +
                '}';
    }

    /**
     * car.toSerializable() throws NullPointerException when car is null, as for a Ride made by
     * either of the plain constructors.
     */
    public Serializable toSerializable() {

        SerializableModel serializableModel = new SerializableModel();
        serializableModel.mSerializableCar = car.toSerializable();
        serializableModel.mSerializablePickupLocation = ParcelableUtil.pack(pickupLocation);
        serializableModel.mSerializableDestinationLocation = ParcelableUtil.pack(destinationLocation);
        serializableModel.mSerializableAffiliateConfirmationNumber = affiliateConfirmationNumber;
        serializableModel.mSerializableConfirmationNumber = confirmationNumber;
        serializableModel.mSerializableConfirmationNumberToShow = confirmationNumberToShow;
        serializableModel.mSerializableStatus = status;
        serializableModel.mSerializablePickupTime = pickupTime;
        serializableModel.mSerializablePrice = price;
        serializableModel.mSerializableFlightTime = mFlightTime;
        serializableModel.mSerializableAirline = mAirline;
        serializableModel.mSerializableFlightNumber = mFlightNumber;
        serializableModel.mSerializableTerminal = mTerminal;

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
