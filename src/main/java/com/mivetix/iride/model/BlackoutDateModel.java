/*
 * Builds a blackout window from a JSON object whose Start and End are epoch seconds, keeping each
 * bound both as a calendar and as milliseconds, along with a message and a ConsumerApp flag.
 * isWithinRange checks a millisecond time against the stored calendars. isWithinRangeS rebuilds a
 * model from the kept JSON, so it always tests the bounds the JSON held, whatever the setters
 * changed since. The copy constructor shares the other model's JSON and calendar objects.
 */
package com.mivetix.iride.model;

import com.mivetix.iride.helper.Console;

import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BlackoutDateModel{

    /**
     * Kept so that isWithinRangeS and copies can rebuild the window from the source JSON.
     */
    JSONObject dataIn;
    GregorianCalendar startBlackoutDate;
    long startBlackoutDateMS;
    GregorianCalendar endBlackoutDate;
    long endBlackoutDateMS;
    String courtesyMessage;
    boolean inUse;
    /**
     * When built from JSON these point at the same calendar objects as startBlackoutDate and
     * endBlackoutDate, not separate copies; the copy constructor leaves both null.
     */
    GregorianCalendar startBlackoutDateS;
    GregorianCalendar endBlackoutDateS;

    public BlackoutDateModel(JSONObject dataIn, int option) throws JSONException {
        this.dataIn = dataIn;

        this.startBlackoutDate = new GregorianCalendar();
        // Start is in seconds, so it is scaled to milliseconds: 1700 becomes 1,700,000 ms. The MS
        // field below is computed separately and setStartBlackoutDate does not update it.
        this.startBlackoutDate.setTimeInMillis(dataIn.getLong("Start")*1000);
        startBlackoutDateS = startBlackoutDate;
        this.startBlackoutDateMS=dataIn.getLong("Start")*1000;

        this.endBlackoutDate = new GregorianCalendar();
        this.endBlackoutDate.setTimeInMillis(dataIn.getLong("End") * 1000);
        endBlackoutDateS = endBlackoutDate;
        this.endBlackoutDateMS=dataIn.getLong("End")*1000;

        Console.wtf("BlackoutRideModel","start " + startBlackoutDate.getTime().toString());
        Console.wtf("BlackoutRideModel","end " + endBlackoutDate.getTime().toString());

        this.courtesyMessage = dataIn.getString("Message");
        // An absent ConsumerApp key reads as 0 and gives false. A non-numeric value throws
        // NumberFormatException, which is not a JSONException and so escapes the constructor.
        this.inUse = Integer.parseInt(dataIn.optString("ConsumerApp", "0")) == 1;
    }

    /**
     * Shares the other model's JSON and calendar instances, so changing a calendar through one
     * model changes the other; the S calendars are not copied and stay null.
     */
    public BlackoutDateModel(BlackoutDateModel other){
        this.dataIn = other.getDataIn();
        this.startBlackoutDate = other.getStartBlackoutDate();
        this.startBlackoutDateMS=other.getStartBlackoutDateMS();
        this.endBlackoutDate = other.getEndBlackoutDate();
        this.endBlackoutDateMS=other.getEndBlackoutDateMS();
        this.courtesyMessage = other.getCourtesyMessage();
        this.inUse = other.isInUse();
    }

    public JSONObject getDataIn() {
        return dataIn;
    }

    public boolean isWithinRange(Long dateInTime){
        Console.wtf("BlackoutRideModel","isWithinRange " + dateInTime);
        Console.wtf("BlackoutRideModel","start " + startBlackoutDate.getTimeInMillis());
        Console.wtf("BlackoutRideModel","end " + endBlackoutDate.getTimeInMillis());
        Console.wtf("BlackoutRideModel","isWithinRange " + new Date(dateInTime).toString());
        Console.wtf("BlackoutRideModel","start " + startBlackoutDate.getTime().toString());
        Console.wtf("BlackoutRideModel","end " + endBlackoutDate.getTime().toString());
        // Both bounds are inclusive and dateInTime must be in milliseconds; a null argument throws
        // when unboxed. For Start 1700 and End 1800, 1,800,000 is inside and 1,800,001 is not.
        return dateInTime >= startBlackoutDate.getTimeInMillis() && dateInTime <= endBlackoutDate.getTimeInMillis();
    }

    public boolean isWithinRangeS(Long dateInTime){
        try {
            // A fresh model built from dataIn ignores any setter changes, and this still works on
            // a copy because the copy keeps dataIn. A JSONException prints a stack trace and the
            // method returns false.
            BlackoutDateModel rightStart= new BlackoutDateModel(dataIn, 666);
            Console.wtf("BlackoutRideModel","isWithinRange2 " + dateInTime);
            Console.wtf("BlackoutRideModel","start " + rightStart.startBlackoutDateS.getTimeInMillis());
            Console.wtf("BlackoutRideModel","end " + rightStart.endBlackoutDateS.getTimeInMillis());
            Console.wtf("BlackoutRideModel","isWithinRange2 " + new Date(dateInTime).toString());
            Console.wtf("BlackoutRideModel","start " + rightStart.startBlackoutDateS.getTime().toString());
            Console.wtf("BlackoutRideModel","end " + rightStart.endBlackoutDateS.getTime().toString());
            return dateInTime >= rightStart.startBlackoutDateS.getTimeInMillis() && dateInTime <= rightStart.endBlackoutDateS.getTimeInMillis();
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    public GregorianCalendar getStartBlackoutDate() {
        return startBlackoutDate;
    }

    public void setStartBlackoutDate(GregorianCalendar startBlackoutDate) {
        this.startBlackoutDate = startBlackoutDate;
    }

    public GregorianCalendar getEndBlackoutDate() {
        return endBlackoutDate;
    }

    public void setEndBlackoutDate(GregorianCalendar endBlackoutDate) {
        this.endBlackoutDate = endBlackoutDate;
    }

    public String getCourtesyMessage() {
        return courtesyMessage;
    }

    public void setCourtesyMessage(String courtesyMessage) {
        this.courtesyMessage = courtesyMessage;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public long getStartBlackoutDateMS() {
        return startBlackoutDateMS;
    }

    public void setStartBlackoutDateMS(long startBlackoutDateMS) {
        this.startBlackoutDateMS = startBlackoutDateMS;
    }

    public GregorianCalendar getStartBlackoutDateS() {
        return startBlackoutDateS;
    }

    public GregorianCalendar getEndBlackoutDateS() {
        return endBlackoutDateS;
    }

    public long getEndBlackoutDateMS() {
        return endBlackoutDateMS;
    }

    public void setEndBlackoutDateMS(long endBlackoutDateMS) {
        this.endBlackoutDateMS = endBlackoutDateMS;
    }

    @Override
    public String toString() {
        return "BlackoutDateModel{" +
                "startBlackoutDate=" + startBlackoutDate +
                ", endBlackoutDate=" + endBlackoutDate +
                ", courtesyMessage='" + courtesyMessage + '\'' +
                ", inUse=" + inUse +
                '}';
    }
}
