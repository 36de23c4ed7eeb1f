/*
 * Checks DeliveryFirebaseMessagingService. A new token is kept under "token" in the PERSONAL_DATA
 * preferences. A data message with title and body posts notification 1001 with that text, whose
 * content intent opens SplashScreen.
 */
package com.galdatec.deliveryapp.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {
    @Test
    public void aNewTokenIsKeptAndAMessageIsNotifiedOpeningTheLauncher() {
        login();
        DeliveryFirebaseMessagingService service = Robolectric.buildService(DeliveryFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        assertEquals("token-1", app.getSharedPreferences("PERSONAL_DATA", Context.MODE_PRIVATE).getString("token", ""));

        // The message carries only data entries, so the notification's title and text must come
        // from its "title" and "body" keys.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "New order").addData("body", "Pick up at 12").build());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        assertEquals("New order", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pick up at 12", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashScreen.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
