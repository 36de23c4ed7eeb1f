/*
 * Holds one day's entry read from the server: lunch and dinner flags, with 1 meaning available,
 * and a millisecond timestamp that the adapter formats and sendData returns unchanged.
 */
package com.galdatec.deliveryapp.deliveryapp;

import org.json.JSONException;
import org.json.JSONObject;

public class AvailabilityModel {
    int dinner = 0;
    int lunch = 0;
    long timestamp = 0;

    public AvailabilityModel(JSONObject object) {
        // Fields are read in order dinner, lunch, timestamp. A missing or non-numeric key stops
        // reading at that point, and the remaining fields keep their default of 0. For example, if
        // "lunch" is absent, dinner is set but lunch and timestamp stay 0.
        try {
            dinner = object.getInt("dinner");
            lunch = object.getInt("lunch");
            timestamp = object.getLong("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getDinner() {
        return dinner;
    }

    public void setDinner(int dinner) {
        this.dinner = dinner;
    }

    public int getLunch() {
        return lunch;
    }

    public void setLunch(int lunch) {
        this.lunch = lunch;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
