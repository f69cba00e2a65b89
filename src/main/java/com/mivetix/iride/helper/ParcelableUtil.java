package com.mivetix.iride.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable (an Address, a LatLng) into bytes and back, so the Serializable forms of the
 * models can carry it. Null stays null both ways.
 */
public class ParcelableUtil {

    public static byte[] pack(Parcelable parcelable) {
        if (parcelable == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            // The bytes hold only the parcel's contents; reading them back needs the matching
            // creator.
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * @param creator the CREATOR of the class that was packed
     */
    public static <T> T unpack(byte[] bytes, Parcelable.Creator<T> creator) {
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so reading must start again
            // from 0.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // The parcel is recycled even when the creator throws.
            parcel.recycle();
        }
    }
}
