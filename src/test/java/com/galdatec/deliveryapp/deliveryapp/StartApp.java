/*
 * Drives the app in Robolectric against the local server on its shared instance. The email comes
 * from the same sample file that seeds the server. The next activity is built from the class name
 * in the intent the launcher started, and that intent is passed on so the screen gets its extras.
 * The main looper then runs for three simulated seconds plus 300 short real pauses, so replies
 * from network threads are handled before the screen's texts are printed.
 */
package com.galdatec.deliveryapp.deliveryapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import deliveryserver.DeliveryServerStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (`mvn -B test -Dtest=StartApp`): does the host's part. It serves the sample data, opens
 * the launcher, enters the sample email, continues, and prints what the next screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The path is relative to the working directory, so the run must start from the project
        // root.
        String sample = new String(Files.readAllBytes(Paths.get("stubs/sample-data.json")), StandardCharsets.UTF_8);
        DeliveryServerStandIn.shared().seed(sample);

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ((EditText) splash.findViewById(R.id.email)).setText(new JSONObject(sample).getString("email"));
        splash.findViewById(R.id.continueButton).performClick();

        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Each pass runs pending main-looper work and then sleeps 10 ms, about three seconds in
        // all, which gives background requests time to post their results back.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints each visible TextView with text, including
     * buttons and edit fields since they extend TextView. An invisible or gone view is skipped
     * along with all its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
