/*
 * Firebase Cloud Messaging service that stores refreshed push tokens through Util and turns
 * incoming messages into a system notification. A data payload (its title and body keys) and a
 * notification payload are each shown through displayNotification, which opens SplashScreen when
 * tapped. Every notification is posted under the same ID, so each one replaces the one before it.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class DeliveryFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Because the ID is fixed, a message that carries both a data payload and a notification
     * payload notifies twice, and the second replaces the first, leaving one notification.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "CHANNEL_FCM";

    @Override
    public void onNewToken(String token) {
        Log.e("token1", "token+"+token);
        try {
            // Empty tokens are not stored; a null token throws NullPointerException at equals,
            // which is caught and only printed.
            if (!token.equals("")) {
                Util.SetTokenID(token);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(@NonNull final RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            displayNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"));
        }

        if (remoteMessage.getNotification() != null) {
            displayNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }


    private int getNotificationIcon() {
        // Lollipop and later use the mb_delivery_trans drawable as the small icon, and earlier
        // versions use the launcher icon.
        boolean useLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useLollipop ? R.drawable.mb_delivery_trans : R.mipmap.ic_launcher;
    }

    public void displayNotification(String title, String body){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose intent is updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Channels exist only from Android O on; creating a channel again with an existing ID does
        // not add a duplicate, so this can run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Delivery Order", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("DeliveryApp Notification");
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setSound(sound)
                .setChannelId(CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(contentIntent)
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
