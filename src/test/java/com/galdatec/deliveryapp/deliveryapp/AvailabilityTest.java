/*
 * Tests the availability screen reached from the pickup screen's menu. It checks that seven days
 * load, that ticked lunch and dinner boxes are saved per day, and that the next day's lunch locks
 * at the server's 19:00. It also checks that a failed fetch, a failed save and a KO status each
 * lead to their own message.
 */
package com.galdatec.deliveryapp.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class AvailabilityTest extends AppTest {
    Availability open() {
        // Without a verified OTP, login lands on PickupDetail, whose second menu item opens
        // availability.
        PickupDetail pickup = (PickupDetail) login();
        assertTrue(shadowOf(pickup).clickMenuItem(R.id.item2));
        Availability availability = next(pickup, Availability.class);
        // Waits until the list exists and row 0 is bound, so box can reach its check boxes.
        waitFor(() -> availability.availabilityList != null && box(availability, 0, R.id.check1) != null);
        return availability;
    }

    static CheckBox box(Availability availability, int row, int id) {
        RecyclerView.ViewHolder holder = ((RecyclerView) availability.findViewById(R.id.recyclerAvail)).findViewHolderForAdapterPosition(row);
        // Null while the row has no bound view holder.
        return holder == null ? null : holder.itemView.findViewById(id);
    }

    @Test
    public void loadsTheComingDaysAndSavesATickedBox() {
        Availability availability = open();
        assertEquals(7, availability.availabilityList.size());
        box(availability, 1, R.id.check1).setChecked(true);
        box(availability, 2, R.id.check2).setChecked(true);
        click(availability, R.id.saveChanges);
        waitFor(() -> snackbars(availability).contains("Saved Successfully"));
        long day = availability.availabilityList.get(1).getTimestamp();
        // On the server, index 0 holds lunch and index 1 dinner for each day's timestamp: row 1
        // has lunch 1 and dinner 0, and row 2 has dinner 1.
        assertEquals(1, server.availability.get(EMAIL).get(day)[0]);
        assertEquals(0, server.availability.get(EMAIL).get(day)[1]);
        assertEquals(1, server.availability.get(EMAIL).get(availability.availabilityList.get(2).getTimestamp())[1]);
    }

    @Test
    public void theFirstRowIsLockedFrom19h() {
        // 19:00:00 is the first locked second, and the second half of the test uses 18:59:59 to
        // show the lock has not yet begun.
        server.currentTime = "19:00:00";
        Availability availability = open();
        box(availability, 0, R.id.check1).setChecked(true);
        assertFalse(box(availability, 0, R.id.check1).isChecked());
        // The tick on row 0's lunch is undone, but row 1's dinner still sets to 1.
        assertTrue(snackbars(availability).contains("You cannot alter the next day's lunch after 7 pm!"));
        box(availability, 1, R.id.check2).setChecked(true);
        assertEquals(1, availability.availabilityList.get(1).getDinner());

        server.currentTime = "18:59:59";
        RecyclerView list = availability.findViewById(R.id.recyclerAvail);
        RecyclerView.Adapter<?> locked = list.getAdapter();
        availability.getData();
        // Waiting for a different adapter ensures the rows come from the new answer, not from the
        // locked list.
        waitFor(() -> list.getAdapter() != locked && box(availability, 0, R.id.check1) != null);
        box(availability, 0, R.id.check1).setChecked(true);
        assertEquals(1, availability.availabilityList.get(0).getLunch());
    }

    @Test
    public void aFailedOrKoAnswerOffersRetry() throws Exception {
        PickupDetail pickup = (PickupDetail) login();
        // Lets the pickup screen's delayed load finish before the server goes down, so only the
        // availability fetch fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> text(pickup, R.id.name_detail).length() > 0);
        server.down = true;
        assertTrue(shadowOf(pickup).clickMenuItem(R.id.item2));
        Availability availability = next(pickup, Availability.class);
        AlertDialog error = dialog("Error!");
        // A save with nothing loaded runs while the error dialog is still showing.
        click(availability, R.id.saveChanges);
        server.down = false;
        // The positive button retries the fetch, which the server now answers.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> box(availability, 0, R.id.check1) != null);
        server.down = true;
        click(availability, R.id.saveChanges);
        // A save failure shows "Error" followed by the Volley error's class name, here
        // ServerError.
        waitFor(() -> snackbars(availability).contains("Errorcom.android.volley.ServerError"));
        server.down = false;

        // Fed directly, a KO status raises the Alert! dialog, whose negative button closes the
        // screen.
        availability.showData(new JSONObject("{\"status\":\"KO\"}"));
        dialog("Alert!").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(availability.isFinishing());
    }
}
