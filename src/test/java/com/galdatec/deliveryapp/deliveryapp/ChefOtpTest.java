/*
 * Tests the chef OTP screen against an OTP of 4321 set on the server for the logged-in email. The
 * right code sets the OTP flag and moves on to the order list, while short or wrong codes are
 * refused, and resend unlocks after 60 s.
 */
package com.galdatec.deliveryapp.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ChefOtpTest extends AppTest {
    ChefOtp open() {
        // login saves the email, which keys the OTP on the server.
        login();
        server.otps.put(EMAIL, "4321");
        // chefId 17 matches the seeded pickup and appears in the resend SMS.
        Intent intent = new Intent(app, ChefOtp.class).putExtra("chefId", "17").putExtra("mealType", "lunch");
        return Robolectric.buildActivity(ChefOtp.class, intent).setup().get();
    }

    void enter(ChefOtp otp, String pin) {
        ((EditText) otp.findViewById(R.id.pinview)).setText(pin);
        click(otp, R.id.continuebtn);
    }

    @Test
    public void theRightOtpShowsSuccessThenTheOrderList() {
        ChefOtp otp = open();
        enter(otp, "4321");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txt_success) != null);
        assertTrue(Util.IsOTPVerified());
        // The move to the order list comes after a delay, and 3 s of looper time covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next(otp, OrderListScreen.class);
        assertTrue(otp.isFinishing());
    }

    @Test
    public void aShortOrWrongOtpIsRefused() {
        ChefOtp otp = open();
        enter(otp, "432");
        // Checked without waiting, because a length under 4 is refused before any request.
        assertTrue(snackbars(otp).contains("Please enter 4 digit OTP"));
        enter(otp, "1111");
        waitFor(() -> snackbars(otp).contains("Invalid OTP"));
        assertFalse(Util.IsOTPVerified());
    }

    @Test
    public void resendIsLockedFor60sThenSendsANewOtp() {
        ChefOtp otp = open();
        assertFalse(otp.findViewById(R.id.otpResend).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(otp.findViewById(R.id.otpResend).isEnabled());
        click(otp, R.id.otpResend);
        waitFor(() -> snackbars(otp).contains("OTP sent Success"));
        assertFalse(otp.findViewById(R.id.otpResend).isEnabled());
        // otps is read after the resend, so this compares against the newly issued code, not 4321.
        assertEquals("otp 17 " + server.otps.get(EMAIL), server.sms.get(0));
    }
}
