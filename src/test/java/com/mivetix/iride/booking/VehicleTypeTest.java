/*
 * Tests how a vehicle type chosen from the home screen's type list, or from the service and
 * vehicle wheels in the secondary sliding menu, becomes the current choice read back through
 * VehicleFilter's static methods, and what the home screen then shows. Most tests open the home
 * screen and wait for cars first, so the filters from the stubbed backend are loaded before
 * anything is chosen. Two tests copy Global.lastFilterJSONData, alter the copy and feed it back
 * through VehicleFilter.updateFilters. One test builds a CarListItemAdapter on its own, with no
 * screen.
 */
package com.mivetix.iride.booking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.adapters.CarListItemAdapter;
import com.mivetix.iride.fragments.CarFilterFragment;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.runtime.VehicleFilter;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J10: the vehicle type chosen from the list becomes the filter that the cars and the booking use. */
@RunWith(RobolectricTestRunner.class)
public class VehicleTypeTest {

    @Test
    public void vehicleTypeFromTheList() throws Exception {
        Activity home = Phone.home();
        Booking.waitForCars(home);
        // The row's parent is the ListView, and the click passes the row's child index as the
        // position; that equals the adapter position only while the list's first visible row is
        // row 0.
        View suv = Booking.row(home, "SUV");
        ListView list = (ListView) suv.getParent();
        list.performItemClick(suv, list.indexOfChild(suv), 0);
        Phone.run(2000);
        // The checks go by the vehicle type id; the list label is checked separately on the next
        // line.
        assertEquals(12, VehicleFilter.getCurrentVehicleType().getID());
        assertEquals("SUV", ((TextView) home.findViewById(R.id.selectedParentItem).findViewById(R.id.taxiType)).getText().toString());
        // After the choice, the nearby-cars line shows the type's capacity through the
        // max_passengers_max_luggage format, filled here with "5" and "4".
        assertEquals(home.getString(R.string.max_passengers_max_luggage, "5", "4"), ((TextView) home.findViewById(R.id.textNearbyCars)).getText().toString());
        // Tapping the chosen type opens the list again.
        home.findViewById(R.id.selectedParentItem).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.taxiDetailsList).getVisibility());
        // The same ListView is clicked again; this only works because tapping the chosen item made
        // the list visible once more.
        View sedan = Booking.row(home, "SEDAN");
        list.performItemClick(sedan, list.indexOfChild(sedan), 0);
        assertEquals(11, VehicleFilter.getCurrentVehicleType().getID());
    }

    @Test
    public void typesSharingADescriptionEachShowIt() throws Exception {
        // Both types share the Description 'Sedan', and the loop expects the label "SEDAN" at both
        // positions, even the one whose Type is 'LUXURY SEDAN'.
        JSONArray types = new JSONArray("[{Type: 'SEDAN', Description: 'Sedan'}, {Type: 'LUXURY SEDAN', Description: 'Sedan'}]");
        CarListItemAdapter adapter = new CarListItemAdapter(RuntimeEnvironment.getApplication(), types, null, 2);
        for (int i = 0; i < types.length(); i++) {
            // getView gets no view to reuse and no parent, so each row is inflated afresh and
            // checked on its own.
            assertEquals("SEDAN", ((TextView) adapter.getView(i, null, null).findViewById(R.id.taxiType)).getText().toString());
        }
    }

    @Test
    public void vehicleTypeFromTheWheels() throws Exception {
        Activity home = Phone.home();
        Booking.waitForCars(home);
        ((HomeActivity) home).getSlidingMenu().showSecondaryMenu();
        // Only the vehicle wheel moves first: item 2 makes the type id 13, and the filter label
        // joins the service name and the type.
        WheelView services = (WheelView) home.findViewById(R.id.service_type_wheel);
        ((WheelView) home.findViewById(R.id.vehicle_type_wheel)).setCurrentItem(2);
        assertEquals(13, VehicleFilter.getCurrentVehicleType().getID());
        assertEquals("Standard, MINIVAN", ((TextView) home.findViewById(R.id.car_filter_label)).getText().toString());
        // Moving the service wheel to its second item switches the service and resets the vehicle
        // type to id 11.
        services.setCurrentItem(1);
        assertEquals("Airport Transfer", VehicleFilter.getCurrentServiceType().toString());
        assertEquals(11, VehicleFilter.getCurrentVehicleType().getID());
        services.setCurrentItem(0);
    }

    /** Refilling the wheels keeps the chosen vehicle of a service further down the wheel. */
    @Test
    public void theWheelsKeepTheChoice() throws Exception {
        Activity home = Phone.home();
        Booking.waitForCars(home);
        // The choice is set directly on VehicleFilter, skipping the wheels: the second service and
        // its second vehicle type.
        VehicleFilter.setCurrentServiceType(VehicleFilter.getServiceTypes()[1]);
        VehicleFilter.setCurrentVehicleType(VehicleFilter.getServiceTypes()[1].getVehicleTypes()[1]);
        // Refilling must keep that choice: the id stays 12 and the vehicle wheel sits on index 1.
        carFilter(home).updateWheels();
        assertEquals(12, VehicleFilter.getCurrentVehicleType().getID());
        assertEquals(1, ((WheelView) home.findViewById(R.id.vehicle_type_wheel)).getCurrentItem());
    }

    /** A service with no vehicle types leaves the choice as it was when the vehicle wheel moves. */
    @Test
    public void aServiceWithoutVehicles() throws Exception {
        Activity home = Phone.home();
        Booking.waitForCars(home);
        // The filters are copied through their text, so the appended service never touches
        // Global.lastFilterJSONData itself.
        JSONObject filters = new JSONObject(Global.lastFilterJSONData.toString());
        filters.getJSONArray("Service").put(new JSONObject().put("ID", "4").put("Type", "Shuttle").put("VehicleTypes", new JSONArray()));
        VehicleFilter.updateFilters(filters, "test");
        carFilter(home).updateWheels();
        ((WheelView) home.findViewById(R.id.service_type_wheel)).setCurrentItem(2);
        ((WheelView) home.findViewById(R.id.vehicle_type_wheel)).setCurrentItem(1);
        assertEquals(11, VehicleFilter.getCurrentVehicleType().getID());
    }

    /** An availability reply whose service no longer has the chosen vehicle moves the choice to one it has. */
    @Test
    public void aReplyWithoutTheChosenVehicle() throws Exception {
        Activity home = Phone.home();
        Booking.waitForCars(home);
        JSONObject filters = new JSONObject(Global.lastFilterJSONData.toString());
        // Dropping the first vehicle type of the first service must make updateFilters report
        // CHANGED and move the choice to id 12.
        filters.getJSONArray("Service").getJSONObject(0).getJSONArray("VehicleTypes").remove(0);
        assertEquals(VehicleFilter.UpdateStatus.CHANGED, VehicleFilter.updateFilters(filters, "test"));
        assertEquals(12, VehicleFilter.getCurrentVehicleType().getID());
    }

    private static CarFilterFragment carFilter(Activity home) {
        // findFragmentById returns null when no fragment sits in the car filter frame, and the
        // cast lets that null through.
        return (CarFilterFragment) ((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.car_filter_frame);
    }
}
