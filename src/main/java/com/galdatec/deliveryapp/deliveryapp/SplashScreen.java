/*
 * Entry screen that prepares both shared-preference stores in Util and asks for location
 * permission without waiting for the answer. On Continue it saves the trimmed email and picks the
 * next screen by Util's OTP flag. It finishes itself after routing, so Back from the next screen
 * does not return here.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * The launcher: restores the saved data, takes the delivery person's email, then opens the pickup
 * or, once the pickup OTP is verified, the order list.
 */
public class SplashScreen extends AppCompatActivity {
    EditText emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Both stores are set up here, before GotoNextScreen saves the email or reads the OTP
        // flag.
        Util.SetupSharedPreferences(this);
        Util.SetUpPersonalSharedPref(this);
        emailText = findViewById(R.id.email);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Continue does not wait for this answer, and the result is not handled in this
            // activity.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, Util.REQUEST_LOCATION);
        }

        findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GotoNextScreen();
            }
        });
    }

    public void GotoNextScreen() {
        String email = emailText.getText().toString().trim();
        // An email of only spaces trims to empty and is refused here.
        if (email.length() == 0) {
            Toast.makeText(this, "Please enter your email", Toast.LENGTH_SHORT).show();
            return;
        }
        // Saved before routing, so the next screen can read this email.
        Util.SetDeliveryBoyEmail(email);
        if (Util.IsOTPVerified()) {
            startActivity(new Intent(this, OrderListScreen.class));
        } else {
            startActivity(new Intent(this, PickupDetail.class));
        }
        finish();
    }
}
