/*
 * Activity that displays the text of Util's log file in a single view.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's event log.
 */
public class LogView extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_view);
        TextView logText = findViewById(R.id.logText);
        // The text is read once at creation and is not refreshed while the screen stays open.
        logText.setText(Util.getLogFileData());
    }
}
