/*
 * Tests the order list. Fetched orders fill the list, lock the route and start location posting,
 * and a tap opens ItemDetailsScreen for that position. Turning GPS off brings up a settings
 * dialog. A locked route is rebuilt from saved data when the server has no orders. A failed fetch
 * shows an Error! dialog whose positive button fetches again.
 */
package com.galdatec.deliveryapp.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

public class OrderListTest extends AppTest {
    /**
     * Renders the adapter's view for one position and joins its name and count texts with a space,
     * for example "Meera Nair 2".
     */
    static String row(OrderListScreen list, int position) {
        ListView view = (ListView) list.findViewById(R.id.orderList);
        android.view.View row = view.getAdapter().getView(position, null, view);
        return ((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.count)).getText();
    }

    @Test
    public void fetchesAndLocksTheRouteThenATapOpensThatOrder() {
        fix(12.97, 77.64);
        OrderListScreen list = orderList();
        assertEquals(3, ((ListView) list.findViewById(R.id.orderList)).getAdapter().getCount());
        assertEquals("Meera Nair 2", row(list, 1));
        assertTrue(Util.IsDeliveryRouteLocked());
        assertTrue(Util.postingLocation);
        waitFor(() -> server.locationUploads.size() > 0);
        // With the GPS provider off, the location settings check fails, and fifteen simulated
        // seconds let the screen react with the GPS settings dialog.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        dialog("GPS settings");

        ListView view = (ListView) list.findViewById(R.id.orderList);
        // Clicking position 1 must start ItemDetailsScreen with ITEM set to 1, showing that row's
        // customer.
        view.performItemClick(view.getChildAt(1), 1, 1);
        ItemDetailsScreen details = next(list, ItemDetailsScreen.class);
        assertEquals(1, details.getIntent().getIntExtra("ITEM", -1));
        assertEquals("Meera Nair", text(details, R.id.customerName));
    }

    @Test
    public void aLockedRouteIsReloadedFromTheSavedData() {
        orderList();
        // Clearing the server's orders and the in-memory items means the reopened list can only
        // get its rows from the saved route.
        server.orders.clear();
        Util.items = null;
        OrderListScreen again = (OrderListScreen) login();
        assertEquals("Arjun Rao 2", row(again, 2));
    }

    @Test
    public void aFailedFetchOffersRetry() {
        // With the server down, the pickup fetch fails first. PickupOTPVerified then sends the
        // next login to the order list, whose fetch fails and shows the Error! dialog.
        server.down = true;
        login();
        Util.PickupOTPVerified();
        OrderListScreen list = (OrderListScreen) login();
        AlertDialog error = dialog("Error!");
        server.down = false;
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((ListView) list.findViewById(R.id.orderList)).getAdapter() != null);
    }
}
