/*
 * Tests the pickup screen. open() logs in and waits for one of three outcomes: pickup details
 * shown, the no-pickup panel, or an Error! dialog. The tests then check the loaded details, the
 * location service start and the app-version report. They cover the arrived-then-verify flow that
 * leads to ChefOtp, and the 50 m and order rules on those buttons. They also cover tagging the
 * chef's location after a permission grant, the call and map intents, reloading after an empty
 * pickup, and retry after a failed fetch.
 */
package com.galdatec.deliveryapp.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.chip.ChipGroup;

import java.time.Duration;

import org.junit.Test;

public class PickupTest extends AppTest {
    PickupDetail open() {
        PickupDetail pickup = (PickupDetail) login();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // dialog() is called twice, and the && keeps getTitle from running when no dialog is
        // showing.
        waitFor(() -> text(pickup, R.id.name_detail).length() > 0 || pickup.findViewById(R.id.noPickup).getVisibility() == View.VISIBLE
                || dialog() != null && "Error!".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        return pickup;
    }

    @Test
    public void loadsThePickupThenArrivedAndVerifyOpenTheOtpScreen() {
        open();
        waitFor(() -> server.appVersions.containsKey(EMAIL));
        // The first open has already sent the version report. The NetworkDispatcher count is taken
        // as a baseline, and the reports are cleared so the second open's own report is seen.
        long dispatchers = networkThreads();
        server.appVersions.clear();
        PickupDetail pickup = open();
        assertEquals(Util.START_LOCATION_SERVICE, shadowOf(pickup).getNextStartedService().getAction());
        assertEquals("Asha's Kitchen", text(pickup, R.id.name_detail));
        assertEquals("12 Market Road", text(pickup, R.id.address_detail));
        assertEquals("2", text(pickup, R.id.totalMeals));
        assertEquals(2, ((ChipGroup) pickup.findViewById(R.id.chipGrp)).getChildCount());
        waitFor(() -> server.appVersions.containsKey(EMAIL));
        // The server keeps path segments 3, 5 and 7 as "version date token", so the stored value
        // starts with the version and today's date.
        assertTrue(server.appVersions.get(EMAIL).startsWith("1.4.9 " + Util.GetDate()));

        // This fix is accepted as at the chef, so the arrival reaches the server as "email chef
        // lat,lng" for chef 17.
        Util.setNewLocation(fix(12.9717, 77.5947));
        click(pickup, R.id.arrived_btn);
        waitFor(() -> snackbars(pickup).contains("Marked as Arrived Successfully"));
        assertEquals(EMAIL + " 17 12.9717,77.5947", server.arrivals.get(0));

        click(pickup, R.id.verified_btn);
        assertTrue(snackbars(pickup).contains("Are you sure?"));
        // Confirming the snackbar action asks the server for an OTP. The server stores a
        // four-digit code for the email, drawn from 0 to 9999 and zero-padded.
        pickup.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> shadowOf(pickup).peekNextStartedActivity() != null);
        ChefOtp otp = next(pickup, ChefOtp.class);
        assertEquals("17", otp.chefId);
        assertEquals("lunch", otp.mealType);
        assertEquals(4, server.otps.get(EMAIL).length());
        // Each started Volley request queue adds NetworkDispatcher threads, so an unchanged count
        // shows that no further queue was started during this flow.
        assertEquals(dispatchers, networkThreads());
    }

    static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void arrivedNeedsTheChefWithin50mAndVerifyNeedsArrived() {
        PickupDetail pickup = open();
        // This fix counts as not near the chef, so Arrived is refused and nothing reaches the
        // server. Verify is then refused because Arrived was never marked.
        Util.setNewLocation(fix(12.9716, 77.5952));
        click(pickup, R.id.arrived_btn);
        assertTrue(snackbars(pickup).contains("Please make sure you have reached the chef's location"));
        click(pickup, R.id.verified_btn);
        assertTrue(snackbars(pickup).contains("Please mark 'ARRIVED' "));
        assertTrue(server.arrivals.isEmpty());
        assertTrue(pickup.findViewById(R.id.arrived_btn).isEnabled());
    }

    @Test
    public void tagsTheChefCallsAndMaps() throws Exception {
        PickupDetail pickup = open();
        fix(12.98, 77.60);
        // Location permission is denied first, and the confirmation dialog's negative button is
        // pressed.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(pickup, R.id.tagChefLocation);
        dialog("Confirmation!").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After granting, the permission result for request code 2 is delivered by hand, so the
        // tag goes ahead using the last fix.
        pickup.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        dialog("Success!");
        // 77.60 becomes the double 77.6, so the tagged lat_long reads "12.98,77.6".
        assertEquals("12.98,77.6", server.pickups.get(EMAIL).getString("lat_long"));

        click(pickup, R.id.callChef);
        Intent call = shadowOf(pickup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550001111", call.getDataString());
        click(pickup, R.id.viewMap);
        assertEquals("http://maps.google.com/maps?daddr=12.98,77.6", shadowOf(pickup).getNextStartedActivity().getDataString());
    }

    @Test
    public void noPickupShowsThePanelAndReloadFetchesAgain() throws Exception {
        // With no pickup stored, getpickupchefdetails answers status KO, which shows the no-pickup
        // panel and hides the buttons.
        server.pickups.clear();
        PickupDetail pickup = open();
        assertEquals(View.VISIBLE, pickup.findViewById(R.id.noPickup).getVisibility());
        assertEquals(View.GONE, pickup.findViewById(R.id.buttons).getVisibility());

        // Seeding the pickup again before pressing reload makes the second fetch find it.
        server.seed("{\"email\":\"" + EMAIL + "\",\"pickup\":" + PICKUP + "}");
        click(pickup, R.id.rechefPickup);
        waitFor(() -> "Asha's Kitchen".equals(text(pickup, R.id.name_detail)));
        assertEquals(View.GONE, pickup.findViewById(R.id.noPickup).getVisibility());
    }

    @Test
    public void aFailedFetchOffersRetry() {
        // With down set, every request gets 503, so the first fetch fails and the Error! dialog
        // appears. Its positive button retries once the server is back.
        server.down = true;
        PickupDetail pickup = open();
        AlertDialog error = dialog("Error!");
        server.down = false;
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Asha's Kitchen".equals(text(pickup, R.id.name_detail)));
    }
}
