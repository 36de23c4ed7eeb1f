/*
 * Tests the saved route state in Util after the order list has loaded. Reordering and skipping
 * change Util.items and survive a reload from saved data. Delivered stamps drive the delivered,
 * pending and all-delivered answers, and the saved order index survives a reload. The event log is
 * read in order and can be cleared.
 */
package com.galdatec.deliveryapp.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class RouteStateTest extends AppTest {
    @Before
    public void loadTheRoute() {
        orderList();
    }

    /**
     * Lists the order numbers in the current order of Util.items, for example "[5003, 5002,
     * 5001]".
     */
    static String route() {
        List<Object> numbers = new ArrayList<>();
        for (Map<String, Object> order : Util.items) {
            numbers.add(order.get("orderNumber"));
        }
        return numbers.toString();
    }

    @Test
    public void reorderingAndSkippingAreSavedWithTheRoute() {
        Util.ChangeDeliveryOrder(2, 0);
        assertEquals("[5003, 5001, 5002]", route());
        Util.ChangeDeliveryOrder(0, 2);
        assertEquals("[5001, 5003, 5002]", route());
        // Skipping index 0 moves that order to the end: [5001, 5003, 5002] becomes [5003, 5002,
        // 5001].
        Util.SkipDelivery(0);
        assertEquals("[5003, 5002, 5001]", route());
        // Index 3 is past the last of the three orders, and the route stays as it was.
        Util.SkipDelivery(3);
        assertEquals("[5003, 5002, 5001]", route());

        // Emptying the in-memory list shows that LoadDeliveryItems rebuilds the route from saved
        // data, in the changed order.
        Util.items.clear();
        Util.LoadDeliveryItems();
        assertEquals("[5003, 5002, 5001]", route());
        assertEquals(2, Util.items.get(2).get("_id"));
    }

    @Test
    public void deliveredPendingAndAllDeliveredFollowTheStamps() {
        assertEquals(3, Util.PendingDeliveries());
        assertFalse(Util.IsOrderDelivered("5002"));
        // Index 1 holds order 5002, so after stamping it as delivered the lookup by order number
        // answers true, and pending drops from 3 to 2.
        Util.SetOrderAsDelivered(1);
        Util.SaveOrderIndex(2);
        assertTrue(Util.IsOrderDelivered("5002"));
        assertFalse(Util.IsOrderDelivered("9999"));
        assertEquals(2, Util.PendingDeliveries());
        assertFalse(Util.IsAllOrdersDelivered());
        Util.SetOrderAsDelivered(0);
        Util.SetOrderAsDelivered(2);
        assertTrue(Util.IsAllOrdersDelivered());

        // After reloading, all three stamps and the saved index 2 are still there.
        Util.LoadDeliveryItems();
        assertEquals(0, Util.PendingDeliveries());
        assertEquals(2, Util.GetOrderIndex());
    }

    @Test
    public void theEventLogIsReadAndCleared() {
        Util.ping("FIRST");
        Util.ping("SECOND");
        String log = Util.getLogFileData();
        assertTrue(log, log.indexOf("message:FIRST\n") < log.indexOf("message:SECOND\n"));
        Util.clearLog();
        // After clearLog, reading the log yields a single newline.
        assertEquals("\n", Util.getLogFileData());
    }
}
