/*
 * Base for the app's Robolectric tests. Each test starts with the shared server reset and seeded
 * with one delivery person, a pickup and three orders, with location permission granted, both
 * providers on and Util's static state cleared. Helpers then drive the real activities: next
 * follows started intents, waitFor pumps the main looper until server answers arrive, fix feeds
 * location updates, and further helpers read dialogs, snackbars and texts. Subclasses open their
 * screen through login or orderList.
 */
package com.galdatec.deliveryapp.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import deliveryserver.DeliveryServerStandIn;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Joins the app to the server stand-in, as a device with location on and permitted, and drives it
 * as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String EMAIL = "rider@example.com";
    /**
     * Three orders numbered 5001 to 5003, with address IDs 301 to 303; the tests rely on this
     * order.
     */
    static final String ORDERS = "[" + order("5001", "Ravi Kumar", "301") + "," + order("5002", "Meera Nair", "302") + ","
            + order("5003", "Arjun Rao", "303") + "]";
    static final String PICKUP = "{\"id_chef\":\"17\",\"name\":\"Asha's Kitchen\",\"mob_no\":\"5550001111\","
            + "\"address\":\"12 Market Road\",\"lat_long\":\"12.9716,77.5946\",\"meal_type\":\"lunch\","
            + "\"meal_ids\":[{\"meal_id\":\"M101\"},{\"meal_id\":\"M102\"}]}";

    DeliveryServerStandIn server;
    Application app;
    ShadowLocationManager location;

    /**
     * For order 5001 the phone becomes 5550005001 and the meal_id M5001. instructionList is a
     * string that holds JSON text, not a nested array.
     */
    static String order(String number, String name, String addressID) {
        return "{\"orderNumber\":\"" + number + "\",\"name\":\"" + name + "\",\"slot\":\"12:00-13:00\",\"address\":\"Domlur\","
                + "\"count\":\"2\",\"amount\":\"250\",\"phone\":\"555000" + number + "\",\"longAddress\":\"4 Lake View\","
                + "\"addressID\":\"" + addressID + "\",\"productName\":\"Thali\",\"itemList\":\"Thali x2\",\"latlng\":\"12.97,77.64\","
                + "\"instruction\":\"Ring\",\"instructionList\":\"[{\\\"instruction\\\":\\\"Ring\\\"}]\",\"meal_id\":\"M" + number + "\"}";
    }

    @Before
    public void setUpDevice() throws Exception {
        server = DeliveryServerStandIn.shared();
        // reset comes before seed, so nothing from another test survives on the shared server.
        server.reset();
        server.seed("{\"email\":\"" + EMAIL + "\",\"pickup\":" + PICKUP + ",\"orders\":" + ORDERS + "}");
        app = RuntimeEnvironment.getApplication();
        // CALL_PHONE is granted too, for the screens that dial a customer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE);
        location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With location on and both providers enabled, LocationFinder.canGetLocation is true and
        // simulated fixes can be delivered.
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Util keeps this state in static fields, which outlive a single test, so each one is
        // cleared here.
        Util.items = null;
        Util.postingLocation = false;
        Util.newLocation = null;
        Util.lastKnownLocation = null;
        Util.lastKnownLocations.clear();
        Util.lastKnownLocationTimes.clear();
        Util.token = "";
        // An upload of an earlier test may still count as in flight.
        java.lang.reflect.Field inFlight = Util.class.getDeclaredField("processingLocations");
        inFlight.setAccessible(true);
        inFlight.setInt(null, 0);
        Util.SetContext(app);
    }

    /** Starts the launcher, enters the email and continues; returns the screen it opens. */
    Activity login() {
        // setup runs the activity through create, start and resume. The click then calls
        // GotoNextScreen, which records the intent it starts.
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ((EditText) splash.findViewById(R.id.email)).setText(EMAIL);
        splash.findViewById(R.id.continueButton).performClick();
        // Activity.class accepts either PickupDetail or OrderListScreen, whichever the OTP flag
        // chose.
        return next(splash, Activity.class);
    }

    /** Logs in with the pickup verified, and waits for the order list. */
    OrderListScreen orderList() {
        login();
        // The first login saves the email and opens the pickup screen. With the flag set, the
        // second login routes to the order list.
        Util.PickupOTPVerified();
        OrderListScreen list = (OrderListScreen) login();
        // The adapter is set once the orders are shown, whether they were loaded or fetched.
        waitFor(() -> ((ListView) list.findViewById(R.id.orderList)).getAdapter() != null);
        return list;
    }

    /** Opens the screen that the activity started last, and checks its class. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        // The intent is taken off the shadow's queue, so each call sees the next unread start.
        // With none, intent is null and the call fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> started = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            assertTrue(started.getName(), type.isAssignableFrom(started));
            // Building from the same intent keeps its extras, such as ITEM.
            return type.cast(Robolectric.buildActivity(started, intent).setup().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, as answers come from the server. */
    static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of idling plus 10 ms of sleep, a little over 5 s, which gives answers
        // from other threads time to reach the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a timeout fails with this message.
        assertTrue("timed out", condition.getAsBoolean());
    }

    Location fix(double lat, double lng) {
        // The fix is stamped with the current clock before it is simulated, and idling afterwards
        // runs listeners waiting on the main looper.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        location.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return fix;
    }

    static AlertDialog dialog() {
        // Null when no alert has been shown yet.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for an alert with the title, then returns it. */
    static AlertDialog dialog(String title) {
        // String.valueOf turns a missing title into "null", which does not match the titles used
        // here, so waiting continues.
        waitFor(() -> dialog() != null && dialog().isShowing() && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
        return dialog();
    }

    /** The texts of the snackbars shown in the activity. */
    static String snackbars(Activity activity) {
        // Idling first shows any snackbar still queued.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getId() == R.id.snackbar_text) {
            // Each text is followed by '|', so several snackbars can be searched with one
            // contains.
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        // A hidden or gone view fails the test here instead of being clicked.
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
