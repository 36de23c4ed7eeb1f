/*
 * Runs the request on AsyncTask's background thread and reads the reply on the main thread.
 * doInBackground returns the whole reply body, or null after any exception, and onPostExecute
 * turns that result into a call on responseManager.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts data[1], form text, to the URL data[0], and tells responseManager whether the server
 * answered with status ok.
 */
public class SMSSender extends AsyncTask<String, Void, String> {
    public SMSSenderResponse responseManager;

    @Override
    protected String doInBackground(String... data) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(data[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body must already be form-encoded, and it is written unchanged as UTF-8 bytes.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(data[1].getBytes("UTF-8"));
            out.close();
            // getInputStream throws for an error status such as 404 or 500, so such replies end in
            // the catch and return null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder answer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so line breaks in the reply are dropped.
                answer.append(line);
            }
            reader.close();
            return answer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        try {
            // Status ok in any letter case counts as sent. A reply without status, with another
            // status, or that is not JSON falls through to the failure callback.
            if (new JSONObject(answer).getString("status").equalsIgnoreCase("ok")) {
                responseManager.SMSSent();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        responseManager.SMSSendingFailed();
    }
}
