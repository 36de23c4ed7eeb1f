/*
 * Checks that menu item item1 on the pickup screen opens LogView, and that its text holds a pinged
 * message logged with location "Unavailable" when no fix was given.
 */
package com.galdatec.deliveryapp.deliveryapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class LogViewTest extends AppTest {
    @Test
    public void theMenuShowsTheLoggedEvents() {
        PickupDetail pickup = (PickupDetail) login();
        // Three simulated seconds let the pickup screen finish loading before its button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(pickup, R.id.verified_btn);
        Util.ping("SHOWN IN THE LOG");
        assertTrue(shadowOf(pickup).clickMenuItem(R.id.item1));
        String log = text(next(pickup, LogView.class), R.id.logText);
        assertTrue(log, log.contains(",location:Unavailable,message:SHOWN IN THE LOG\n"));
    }
}
