/*
 * Tests the launcher. A valid email opens PickupDetail and saves the email, and after the pickup
 * OTP is verified the same login opens OrderListScreen. An empty email shows a toast and stays on
 * the launcher. A locked route is wiped at start once four hours have passed since the last fetch.
 */
package com.galdatec.deliveryapp.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {
    @Test
    public void emailOpensThePickupAndAVerifiedPickupOpensTheOrderList() {
        Activity pickup = login();
        assertTrue(pickup instanceof PickupDetail);
        assertEquals(EMAIL, Util.GetDeliveryBoyEmail());

        // Once the pickup is marked verified, logging in again must open the order list instead.
        Util.PickupOTPVerified();
        assertTrue(login() instanceof OrderListScreen);
    }

    @Test
    public void anEmptyEmailStaysOnTheLauncher() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.findViewById(R.id.continueButton).performClick();
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void theRouteIsWipedFourHoursAfterTheLastFetch() {
        long hour = 60 * 60 * 1000;
        // A last fetch 3 h 50 min ago is still inside the window, so starting the launcher keeps
        // the route locked.
        app.getSharedPreferences("PREFERENCE_DATA", Context.MODE_PRIVATE).edit()
                .putLong("lastFetchTime", System.currentTimeMillis() - 3 * hour - 50 * 60 * 1000).putBoolean("lockRoute", true).commit();
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertTrue(Util.IsDeliveryRouteLocked());

        app.getSharedPreferences("PREFERENCE_DATA", Context.MODE_PRIVATE).edit()
                .putLong("lastFetchTime", System.currentTimeMillis() - 4 * hour).commit();
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertFalse(Util.IsDeliveryRouteLocked());
    }
}
