package com.mivetix.iride.booking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.Phone;
import com.mivetix.iride.R;

import org.robolectric.shadows.ShadowDialog;

/** What the booking tests do on the home screen besides tapping: drag the map, read the last alert. */
final class Booking {

    private Booking() {
    }

    /** Drags the map so that its middle (the pickup pin) is at the point, and lets the app answer. */
    static void dragMapTo(Activity home, double latitude, double longitude) throws Exception {
        SupportMapFragment map = (SupportMapFragment) ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.map_placeholder);
        map.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        Phone.run(3000);
    }

    /** The titles and messages of the alerts showing, a line each ("title: message"). */
    static String alerts() {
        StringBuilder text = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                text.append(shadowOf((AlertDialog) dialog).getTitle()).append(": ")
                        .append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
            }
        }
        return text.toString();
    }
}
