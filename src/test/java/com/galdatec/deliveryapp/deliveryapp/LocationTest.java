/*
 * Exercises location tracking end to end. While started, the foreground LocationService passes
 * each new fix to Util.getNewLocation, and after the stop action it stops doing so. Orders reach
 * the server's updatedeliverylocation endpoint even with no fix and with any characters in
 * customer names. Once posting is stopped, the next upload shows the delivery-completed dialog. A
 * failed upload is logged once and sent again after the main looper's clock moves on.
 */
package com.galdatec.deliveryapp.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LocationTest extends AppTest {
    @Test
    public void theServiceRunsInTheForegroundAndHandsEachFixOnWhilePosting() throws Exception {
        orderList();
        // Waits until a server response is in the event log, so the order data has been fetched
        // before the service starts and the upload below carries it.
        waitFor(() -> Util.getLogFileData().contains("message:RESPONSE"));
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class,
                new Intent(app, LocationService.class).setAction(Util.START_LOCATION_SERVICE)).create().startCommand(0, 1);
        // The service must have called startForeground with notification id 175 by the time the
        // first start command returns.
        assertEquals(175, shadowOf(service.get()).getLastForegroundNotificationId());

        Location moved = fix(12.95, 77.55);
        // A fix given while the service runs must be handed on as the current location.
        assertEquals(moved, Util.getNewLocation());
        waitFor(() -> server.locationUploads.toString().contains("\"lat\":12.95,\"lng\":77.55"));
        JSONObject upload = server.locationUploads.get(server.locationUploads.size() - 1);
        // The third order's entry keeps its own latlng and an ENROUTE status with an empty time.
        // The rider's fix travels as the top-level lat and lng checked just above.
        assertEquals("{\"orderID\":\"5003\",\"customerName\":\"Arjun Rao\",\"latlng\":\"12.97,77.64\",\"status\":\"ENROUTE\",\"time\":\"\"}",
                upload.getJSONArray("data").getJSONObject(2).toString());

        // The stop action is sent to the same service instance as a second start command, with
        // startId 2.
        service.withIntent(new Intent(app, LocationService.class).setAction(Util.STOP_LOCATION_SERVICE)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // Once the service is stopped, a later fix must not replace the stored location, so
        // `moved` is still the answer.
        fix(13.0, 78.0);
        assertEquals(moved, Util.getNewLocation());
    }

    @Test
    public void withNoFixYetTheOrdersAreStillPostedWhateverTheNames() throws Exception {
        // '#', '/', '?', '%' and a non-ASCII letter would all break the request path if the JSON
        // were not encoded, because the server reads the upload body out of the URI after
        // updatedeliverylocation/.
        String name = "Flat #4/B? 100% Réka";
        server.seed("{\"email\":\"" + EMAIL + "\",\"orders\":[" + order("5001", name, "301") + "]}");
        orderList();
        // No fix is given in this test, so this upload is made with no location known.
        waitFor(() -> !server.locationUploads.isEmpty());
        assertEquals(name, server.locationUploads.get(0).getJSONArray("data").getJSONObject(0).getString("customerName"));
    }

    @Test
    public void theUploadAfterTheStopShowsTheCompletionDialogAndAFailedOneIsRetriedLater() throws Exception {
        // A fix exists before the list opens, and posting must then be on.
        fix(12.9, 77.5);
        OrderListScreen list = orderList();
        assertTrue(Util.postingLocation);
        // One post while posting is on, then the stop, then one more post. It is this last post
        // that brings up the completion dialog.
        Util.PostLocation();
        Util.StopPostingLocation(list);
        assertFalse(Util.postingLocation);
        Util.PostLocation();
        dialog("DELIVERY COMPLETED");
        waitFor(() -> !server.locationUploads.isEmpty());

        // Counting only starts once the last logged response comes after the last START DATA
        // entry, so no earlier upload is still in flight when the baseline is taken.
        waitFor(() -> Util.getLogFileData().lastIndexOf("message:RESPONSE") > Util.getLogFileData().lastIndexOf("START DATA"));
        int uploads = server.locationUploads.size();
        int failed = logged("LOCATION POSTING FAILED");
        // While down is set, the server answers every request with 503.
        server.down = true;
        Util.PostLocation();
        waitFor(() -> logged("LOCATION POSTING FAILED") > failed);
        // Twenty idles about 10 ms apart give any immediate resend its chance. The check below
        // then proves the failure was logged exactly once, not retried in a tight loop.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(failed + 1, logged("LOCATION POSTING FAILED"));
        server.down = false;
        // Moving the looper clock on five seconds runs the delayed retry. With the server back up,
        // it adds exactly one upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> server.locationUploads.size() == uploads + 1);
    }

    static int logged(String message) {
        // Counts occurrences by splitting with limit -1, which keeps trailing empty pieces. For
        // example, "a X b X" split on "X" gives three pieces, so the count is 2. The message is
        // used as a regex, which the plain uppercase messages here allow.
        return Util.getLogFileData().split(message, -1).length - 1;
    }
}
