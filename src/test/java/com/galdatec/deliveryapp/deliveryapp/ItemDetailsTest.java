/*
 * Tests the order detail screen on the three seeded orders, with a GPS fix at 12.97,77.64 in place
 * before the list loads. It covers delivering every order through to completion, a refused
 * delivery and its retry, and the nearby SMS. It also covers address tagging, calling and
 * directions, the support sheet and skip, the GPS settings resolution, the delivery SMS sender and
 * the exit prompt.
 */
package com.galdatec.deliveryapp.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;


import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ItemDetailsTest extends AppTest {
    ItemDetailsScreen open(int item) {
        return start(item).get();
    }

    ActivityController<ItemDetailsScreen> start(int item) {
        // The fix is given before the list loads, so the screen has a location when it starts.
        fix(12.97, 77.64);
        orderList();
        return Robolectric.buildActivity(ItemDetailsScreen.class, new Intent(app, ItemDetailsScreen.class).putExtra("ITEM", item)).setup();
    }

    static void yes(String title) {
        // In these dialogs the negative button is the one that confirms.
        dialog(title).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void markingEachOrderDeliveredEndsInTheCompletionDialog() throws Exception {
        // replaceFirst empties only order 5001's amount, so only its total is hidden.
        server.seed("{\"email\":\"" + EMAIL + "\",\"orders\":" + ORDERS.replaceFirst("\"amount\":\"250\"", "\"amount\":\"\"") + "}");
        ItemDetailsScreen details = open(0);
        String[] orders = {"5001", "5002", "5003"};
        for (int i = 0; i < orders.length; i++) {
            assertEquals(orders[i], text(details, R.id.orderID));
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, details.findViewById(R.id.totalAmount).getVisibility());
            // leftNum counts the orders still open: 3, then 2, then 1.
            assertEquals(String.valueOf(3 - i), text(details, R.id.leftNum));
            click(details, R.id.deliveredButton);
            yes("Confirmation!");
            String order = orders[i];
            // For each order the server's SMS log gains "delivered <order> null", and its status
            // becomes "1".
            waitFor(() -> server.sms.contains("delivered " + order + " null"));
            assertEquals("1", server.orderStatus.get(order));
        }
        dialog("DELIVERY COMPLETED").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        next(details, OrderListScreen.class);
        assertTrue(Util.IsAllOrdersDelivered());
        assertFalse(Util.postingLocation);
        // The last upload carries order 5003 with the fix's coordinates and the DELIVERED status.
        waitFor(() -> server.locationUploads.toString().contains("\"orderID\":\"5003\",\"customerName\":\"Arjun Rao\",\"latlng\":\"12.97,77.64\",\"status\":\"DELIVERED\""));
        Util.LoadDeliveryItems();
        // Reloading the saved items shows that the delivery position was stored with the order.
        assertEquals("12.97,77.64", Util.items.get(0).get("deliveredLocation"));
    }

    @Test
    public void aRefusedDeliveryStaysOnTheOrderAndRetryMarksIt() {
        ItemDetailsScreen details = open(0);
        // With 5001 removed, the server refuses the delivery, so Failed! appears and the screen
        // stays on 5001.
        JSONObject first = server.orders.get(EMAIL).remove(0);
        click(details, R.id.deliveredButton);
        yes("Confirmation!");
        dialog("Failed!");
        assertEquals("5001", text(details, R.id.orderID));
        server.orders.get(EMAIL).add(0, first);
        // With the order restored, confirming Failed! retries, which marks 5001 and shows 5002,
        // still unmarked.
        yes("Failed!");
        waitFor(() -> "5002".equals(text(details, R.id.orderID)));
        assertEquals("1", server.orderStatus.get("5001"));
        assertEquals(null, server.orderStatus.get("5002"));
    }

    @Test
    public void sendsTheNearbySmsTagsTheCustomerCallsAndMaps() {
        ItemDetailsScreen details = open(1);
        click(details, R.id.nearbyButton);
        yes("Confirmation!");
        dialog("Success!");
        // The format is action, order number, then the customer phone built by order().
        assertEquals("nearby 5002 5550005002", server.sms.get(0));

        // A new fix, so the tag uses 12.99,77.61 rather than the starting position.
        fix(12.99, 77.61);
        click(details, R.id.tag);
        yes("Confirmation!");
        dialog("Success!");
        // Tags are keyed by the order's addressID, 302 for order 5002.
        assertEquals("12.99,77.61", server.addressTags.get("302"));

        click(details, R.id.phoneNum);
        assertEquals("tel:5550005002", shadowOf(details).getNextStartedActivity().getDataString());
        click(details, R.id.map);
        // Directions use the order's latlng from the seed, not the current fix.
        assertEquals("http://maps.google.com/maps?daddr=12.97,77.64", shadowOf(details).getNextStartedActivity().getDataString());
    }

    @Test
    public void supportNeedsAReasonThenSendsItOnWhatsAppAndOffersSkip() {
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Send");
        // Registers a messaging app that handles https VIEW intents, so the support message
        // resolves to its package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
        ActivityController<ItemDetailsScreen> screen = start(0);
        click(screen.get(), R.id.support);
        // Recreating checks that the sheet survives under the ContactSheet tag.
        screen.recreate();
        ItemDetailsScreen details = screen.get();
        View sheet = details.getSupportFragmentManager().findFragmentByTag("ContactSheet").getView();
        sheet.findViewById(R.id.contactBtn).performClick();
        // With no reason ticked, the sheet only shows a toast.
        assertEquals("Please select reason for contacting support", ShadowToast.getTextOfLatestToast());
        ((CheckBox) sheet.findViewById(R.id.checkbox2)).setChecked(true);
        sheet.findViewById(R.id.contactBtn).performClick();
        Intent message = shadowOf(details).getNextStartedActivity();
        assertEquals("com.whatsapp", message.getPackage());
        // The message is URL-encoded, with spaces as + and ':' as %3A, and it ends with the reason
        // picked by checkbox2.
        assertTrue(message.getDataString().endsWith("OrderId%3A+5001+Customer+Name%3A+Ravi+Kumar+DeliveryBoy+Email%3A+rider%40example.com+Reason%3A+Address+not+found"));
        // After support is contacted, skip takes the place of the support button.
        assertEquals(View.VISIBLE, details.findViewById(R.id.skipDelivery).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.support).getVisibility());

        click(details, R.id.skipDelivery);
        yes("Confirmation!");
        assertEquals("5002", text(details, R.id.orderID));
        // Skipping moves 5001 to the end of Util.items, index 2 of 3.
        assertEquals("5001", Util.items.get(2).get("orderNumber"));
    }

    @Test
    public void withGpsOffDeliveredOpensTheSettingsAndOkComesBackToTheConfirmation() {
        ItemDetailsScreen details = open(0);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(details, R.id.deliveredButton);
        // With GPS off, tapping delivered starts a resolution request instead of the confirmation.
        ShadowActivity.IntentSenderRequest resolution = shadowOf(details).getLastIntentSenderRequest();
        resolution.send();
        // Sending the resolution opens the location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // RESULT_OK under the resolution's own request code brings back the confirmation.
        shadowOf(details).callOnActivityResult(resolution.requestCode, Activity.RESULT_OK, null);
        dialog("Confirmation!");
    }

    @Test
    public void theDeliveryConfirmationSmsIsPostedAndAnUnknownOrderFails() {
        List<String> answers = new ArrayList<>();
        // 5002 exists on the server, but 9999 does not.
        for (String order : new String[]{"5002", "9999"}) {
            SMSSender sender = new SMSSender();
            sender.responseManager = new SMSSenderResponse() {
                @Override
                public void SMSSent() {
                    answers.add("sent");
                }

                @Override
                public void SMSSendingFailed() {
                    answers.add("failed");
                }
            };
            sender.execute(Util.GetScriptURL() + "sms_senddelivered.php", "number=5550005002&id_order=" + order);
            // answers is shared across both rounds, so the second round waits for a size of 2.
            waitFor(() -> answers.size() == (order.equals("5002") ? 1 : 2));
        }
        assertEquals("[sent, failed]", answers.toString());
        // Only the known order produced an SMS, logged as confirmation, order number and phone.
        assertEquals("[confirmation 5002 5550005002]", server.sms.toString());
    }

    @Test
    public void backAsksBeforeExiting() {
        ItemDetailsScreen details = open(0);
        details.onBackPressed();
        // Exit! is confirmed through its negative button, which finishes the screen.
        yes("Exit!");
        assertTrue(details.isFinishing());
    }
}
