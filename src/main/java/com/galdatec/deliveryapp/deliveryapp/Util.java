/*
 * Keeps the delivery app's shared state in static fields: the rider profile, the route's list of
 * delivery items, queued location samples, the progress dialog and a diagnostic log file. Profile
 * values, route flags and the serialized item list go to the "PREFERENCE_DATA" preferences through
 * one shared editor. The token goes to "PERSONAL_DATA". The matching Init/Setup method must run
 * before any getter or setter that touches those preferences. For location, SetupLocationPosting
 * creates the handler, finder and LocationManager, and StartPostingLocation registers
 * locationListener, which keeps lastKnownLocation current. PostLocation then queues a sample,
 * builds a JSON payload of rider details, samples and per-order status, and hands it to PostData,
 * whose callbacks clear the in-flight counter. ping appends diagnostic lines to the "mb_log" file,
 * so applicationContext must be set before nearly any call.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Millisecond time of the latest sample, stamped by the listener and by PostLocation;
     * PostLocation compares it with lastKnownLocationSavedTime so the same instant is not queued
     * twice.
     */
    public static long lastKnownLocationTime;
    /**
     * Most recent fix, written by locationListener and PostLocation and read by
     * SetOrderAsDelivered and ping; it can be null until the first fix arrives.
     */
    public static Location lastKnownLocation;
    /**
     * Route list in display order; each map holds string values under keys such as orderNumber,
     * name, ETA and delivered. An empty "delivered" means pending; a non-empty one holds the
     * delivery time. It stays null until LoadDeliveryItems runs, and the counting and lookup
     * methods dereference it without a check.
     */
    public static ArrayList<Map<String, Object>> items;
    /**
     * Created in SetupLocationPosting; it runs mStatusChecker and the retries scheduled by
     * PostData's error listener.
     */
    private static Handler mHandler;
    private static LocationFinder finder;
    private static LocationManager locationManager;
    /**
     * True from a StartPostingLocation that found a provider until StopPostingLocation. While it
     * is false, PostLocation and PostData treat the current upload as the last one.
     */
    public static boolean postingLocation;
    public static int lastDeliveryIndex = -1;
    public static String delivertime;

    /**
     * GPSStatus reads applicationContext, so SetupLocationPosting or SetContext must run first. It
     * also replaces the shared locationManager and leaves its answer in GpsStatus instead of
     * returning it.
     */
    static boolean GpsStatus;
    public static void GPSStatus()
    {
        locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);

        GpsStatus = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * When set through setNewLocation, PostLocation uses this value instead of lastKnownLocation
     * or the finder.
     */
    public static Location newLocation = null;

    public static Location getNewLocation(){
        return newLocation;
    }

    public static void setNewLocation(Location newLocation){
        Util.newLocation = newLocation;
    }

    /**
     * Cancelable two-button prompt; "Settings" opens the system location-source screen through the
     * given context, and "Cancel" only closes the dialog.
     */
    public static void showSettingsAlertFused(final Context context){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle("GPS settings");

        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Returns the GPS provider state directly using the caller's context; like GPSStatus, it
     * overwrites the shared locationManager as a side effect.
     */
    public static boolean GPSStatusFused(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static final int REQUEST_PHONE_CALL = 1;
    /**
     * Request code that StartPostingLocation passes to requestPermissions, so the activity's
     * permission-result callback can recognise the location request.
     */
    public static final int REQUEST_LOCATION = 2;
    /**
     * Restored from "PERSONAL_DATA" by SetUpPersonalSharedPref; empty until that or SetTokenID
     * runs.
     */
    public static String token = "";

    /**
     * Both base URLs come from JVM system properties when present and fall back to the literal
     * defaults; they are read once, when the class is initialised. PostData and
     * PostVerifiedAndSendSMS append endpoint names directly, so the trailing slash matters.
     */
    private static String serverURL = System.getProperty("deliveryapp.serverURL", "https://api.deliveryservice.example/public/");
    private static String scriptURL = System.getProperty("deliveryapp.scriptURL", "https://deliveryservice.example/appapi/");

    public static String GetServerURL()
    {
        return serverURL;
    }

    public static String GetScriptURL()
    {
        return scriptURL;
    }

    /**
     * The email is held only in memory; the other profile fields are written to preferences by
     * their setters and restored in SetupSharedPreferences.
     */
    private static String deliveryBoyEmail = "";
    private static String deliveryBoyPhoneNumber = "";
    private static String deliveryBoyName = "";
    private static String deliveryBoyHub = "";
    private static String deliveryType = "";
    private static String orderId="";
    /**
     * Parallel queues: entry i of lastKnownLocations belongs with entry i of
     * lastKnownLocationTimes. PostLocation adds to both and clears both together, and its loop
     * relies on their lengths matching.
     */
    public static ArrayList<Location> lastKnownLocations=new ArrayList<>();
    public static ArrayList<Long> lastKnownLocationTimes=new ArrayList<>();
    /**
     * Time of the last sample added to the queues; a new sample is queued only when its time
     * differs from this.
     */
    public static long lastKnownLocationSavedTime=0;
    /**
     * Non-zero while an upload is in flight; it holds the number of samples sent. Both PostData
     * callbacks reset it to 0, and until then PostLocation keeps queueing but sends nothing.
     */
    private static int processingLocations=0;
    public static double longitude = 0;
    public static double latitude = 0;

    private static String apiKey="";

    /**
     * Today's date in the device time zone as year-month-day with zero-padded month and day;
     * Locale.ENGLISH keeps the digits ASCII whatever the device language.
     */
    public static String GetDate()
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return sdf.format(cal.getTime());
    }

    public static String GetDeliveryBoyEmail()
    {
        return deliveryBoyEmail;
    }

    public static void SetDeliveryBoyEmail(String email)
    {
        deliveryBoyEmail = email;
    }

    public static String GetDeliveryBoyName()
    {
        return deliveryBoyName;
    }

    /**
     * Each persisting setter writes through the shared editor and commits synchronously; calling
     * one before InitSharedPreferences throws NullPointerException because editor is still null.
     */
    public static void SetDeliveryBoyName(String name)
    {
        deliveryBoyName = name;
        editor.putString("deliveryBoyName", deliveryBoyName);
        editor.commit();
    }

    public static String GetDeliveryBoyPhoneNumber()
    {
        return deliveryBoyPhoneNumber;
    }

    public static void SetDeliveryBoyPhoneNumber(String pNumber)
    {
        deliveryBoyPhoneNumber = pNumber;
        editor.putString("deliveryBoyPhoneNumber", deliveryBoyPhoneNumber);
        editor.commit();
    }

    public static String GetDeliveryBoyHub()
    {
        return deliveryBoyHub;
    }

    public static void SetDeliveryBoyHub(String hub)
    {
        deliveryBoyHub = hub;
        editor.putString("deliveryBoyHub", deliveryBoyHub);
        editor.commit();
    }

    public static String GetDeliveryType()
    {
        return deliveryType;
    }

    public static void SetDeliveryType(String type)
    {
        deliveryType = type;
        editor.putString("deliveryType", deliveryType);
        editor.commit();
    }

    /**
     * The skipped order's id is stored under the key "orderId", which SetupSharedPreferences reads
     * back.
     */
    public static void SetSkipItemId(String orderID)
    {
        orderId = orderID;
        editor.putString("orderId", orderId);
        editor.commit();
    }

    public static String GetSkipItemId()
    {
        return orderId;
    }

    /**
     * Whole hours since the last fetch, by integer division: 3 h 59 min gives 3 and keeps the
     * data, while 4 h 0 min gives 4 and wipes it. A missing lastFetchTime defaults to now and
     * gives 0. SharedPreferences applies clear() before the puts of the same commit, so only
     * lastFetchTime survives a wipe, and the fields below then load as empty strings.
     */
    public static void SetupSharedPreferences(Activity activity)
    {
        InitSharedPreferences(activity);
        long lastFetchTime = sharedPref.getLong("lastFetchTime", System.currentTimeMillis());
        long currentTime = System.currentTimeMillis();
        long time = (currentTime - lastFetchTime) / (60 * 60 * 1000);

        if(time>=4)
        {
            editor.clear();
            editor.putLong("lastFetchTime", lastFetchTime);
            editor.commit();
        }

        deliveryBoyPhoneNumber = sharedPref.getString("deliveryBoyPhoneNumber", "");
        deliveryBoyName = sharedPref.getString("deliveryBoyName", "");
        deliveryBoyHub = sharedPref.getString("deliveryBoyHub", "");
        deliveryType = sharedPref.getString("deliveryType", "");
        orderId = sharedPref.getString("orderId", "");
    }

    private static SharedPreferences sharedPref;
    private static SharedPreferences.Editor editor;
    /**
     * The editor created here is kept and reused for every later commit to "PREFERENCE_DATA".
     */
    public static void InitSharedPreferences(Activity activity)
    {
        sharedPref = activity.getSharedPreferences("PREFERENCE_DATA", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
    }

    private static SharedPreferences sharedPrefForPersonalData;
    private static SharedPreferences.Editor editorPersonal;
    /**
     * The personal file is separate from "PREFERENCE_DATA", so the four-hour wipe in
     * SetupSharedPreferences never removes the token.
     */
    public static void SetUpPersonalSharedPref(Activity activity)
    {
        InitPersonalSharedPref(activity);
        token = sharedPrefForPersonalData.getString("token", "");
    }

    public static void InitPersonalSharedPref(Activity activity)
    {
        sharedPrefForPersonalData = activity.getSharedPreferences("PERSONAL_DATA", Context.MODE_PRIVATE);
        editorPersonal = sharedPrefForPersonalData.edit();
    }

    /**
     * Requires InitPersonalSharedPref or SetUpPersonalSharedPref first, otherwise editorPersonal
     * is null.
     */
    public static void SetTokenID(String pId)
    {
        token = pId;
        editorPersonal.putString("token", token);
        editorPersonal.commit();
    }

    /**
     * Starts the four-hour window that SetupSharedPreferences measures.
     */
    public static void SetLastDataFetchTime()
    {
        long time = System.currentTimeMillis();
        editor.putLong("lastFetchTime", time);

        editor.commit();
    }

    /**
     * Saves the current route with Gson under "deliveryItems", which LoadDeliveryItems parses
     * back, and sets the lock flag in the same commit. Like every flag in this file, it is lost in
     * the four-hour wipe.
     */
    public static void LockDeliveryRoute()
    {
        Gson gson = new Gson();
        String json = gson.toJson(items);

        editor.putString("deliveryItems", json);
        editor.putBoolean("lockRoute", true);

        editor.commit();
    }

    public static boolean IsDeliveryRouteLocked()
    {
        return sharedPref.getBoolean("lockRoute", false);
    }

    /**
     * Same snapshot as LockDeliveryRoute, but it sets the "leftHUB" flag instead.
     */
    public static void LeftHUB()
    {
        Gson gson = new Gson();
        String json = gson.toJson(items);

        editor.putString("deliveryItems", json);
        editor.putBoolean("leftHUB", true);

        editor.commit();
    }

    public static boolean HasLeftHUB()
    {
        return sharedPref.getBoolean("leftHUB", false);
    }

    /**
     * The pickup flags "Arrived" and "otpV" are set here and in PickupOTPVerified and read back by
     * IsArrived and IsOTPVerified, which default to false.
     */
    public static void PickupArrived()
    {

        editor.putBoolean("Arrived", true);

        editor.commit();
    }

    public static boolean IsArrived()
    {
        return sharedPref.getBoolean("Arrived", false);
    }
    public static void PickupOTPVerified()
    {

        editor.putBoolean("otpV", true);

        editor.commit();
    }

    public static boolean IsOTPVerified()
    {
        return sharedPref.getBoolean("otpV", false);
    }

    /**
     * Linear scan that stops at the first item whose orderNumber equals the argument and reports
     * whether its "delivered" value is non-empty. An unknown order number or an empty list gives
     * false.
     */
    public static boolean IsOrderDelivered(String orderNumber)
    {
        boolean status = false;

        for(int i = 0; i < items.size(); ++i)
        {
            if(!items.get(i).get("orderNumber").toString().equals(orderNumber))
            {
                continue;
            }

            if(items.get(i).get("delivered").toString().length() > 0)
            {
                status = true;
            }
            else
            {
                status = false;
            }
            break;
        }

        return status;
    }

    /**
     * The index is kept in preferences; GetOrderIndex returns 0 when none was saved.
     */
    public static void SaveOrderIndex(int _index)
    {
        editor.putInt("index", _index);
        editor.commit();
    }

    public static  int GetOrderIndex()
    {
        return sharedPref.getInt("index", 0);
    }

    /**
     * Counts the items whose "delivered" is still empty; with items [delivered, pending, pending]
     * it returns 2.
     */
    public static int PendingDeliveries()
    {
        int _pendingCount = 0;

        for(int i = 0; i < items.size(); ++i)
        {
            if(items.get(i).get("delivered").toString().length() == 0)
            {
                _pendingCount++;
            }
        }

        return _pendingCount;
    }

    /**
     * Stamps the item with a locale-formatted short time, clears its distance and records
     * "lat,lng" of lastKnownLocation, or a placeholder text before the first fix. It then saves
     * the whole list. The non-empty "delivered" value is what IsOrderDelivered, PendingDeliveries,
     * IsAllOrdersDelivered and PostLocation test.
     */
    public static void SetOrderAsDelivered(final int index)
    {
        ping("DELIVERED ITEM "+index);
        lastDeliveryIndex = index;
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);

        Date deliveredTime = new Date(System.currentTimeMillis());

        String timeString = df.format(deliveredTime);

        items.get(index).put("delivered", timeString);
        items.get(index).put("distance", "");

        if(lastKnownLocation != null) {
            items.get(index).put("deliveredLocation", lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude());
        }else{
            items.get(index).put("deliveredLocation", "Location data not yet received");
        }

        Gson gson = new Gson();
        String json = gson.toJson(items);

        editor.putString("deliveryItems", json);

        editor.commit();
        Log.e("step","1");
    }

    /**
     * Inserts the same map at _changeTo, then removes the old slot, whose position depends on
     * which side the insert landed. With [A,B,C,D], moving 1 to 3 gives [A,B,C,B,D] and then
     * [A,C,B,D]. Moving 3 to 1 gives [A,D,B,C,D] and then [A,D,B,C]. Equal indexes leave the list
     * unchanged.
     */
    public static void ChangeDeliveryOrder(int _index, int _changeTo)
    {
        Map<String, Object> map = items.get(_index);
        items.add(_changeTo, map);

        if(_changeTo > _index)
        {
            items.remove(_index);
        }
        else
        {
            items.remove(_index + 1);
        }

        Gson gson = new Gson();
        String json = gson.toJson(items);

        editor.putString("deliveryItems", json);

        editor.commit();

        Log.e("First", "1");
    }

    /**
     * Moves one item to the end and saves the list: skipping 0 in [A,B,C] gives [B,C,A]. An index
     * at or past the end changes nothing.
     */
    public static void SkipDelivery(int _index)
    {
        if(_index < items.size())
        {
            Map<String, Object> map = items.get(_index);

            items.remove(_index);
            items.add(map);

            Gson gson = new Gson();
            String json = gson.toJson(items);

            editor.putString("deliveryItems", json);
            editor.commit();
        }
    }

    /**
     * Rebuilds items from the saved JSON. When nothing is saved or the text is not an array, the
     * JSONException is caught before items is touched. Every field is read with getString, so all
     * values come back as strings. A missing key in any element aborts the rest, leaving items
     * cleared and only partly refilled.
     */
    public static void LoadDeliveryItems()
    {
        String json = sharedPref.getString("deliveryItems", "");

        try
        {
            JSONArray array = new JSONArray(json);

            if(items == null)
            {
                items = new ArrayList<>();
            }
            else
            {
                items.clear();
            }

            for(int i = 0; i < array.length(); ++i)
            {
                JSONObject obj = array.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                map.put("orderNumber", obj.getString("orderNumber"));
                map.put("name", obj.getString("name"));
                map.put("slot", obj.getString("slot"));
                map.put("address", obj.getString("address"));
                map.put("count", obj.getString("count"));

                map.put("distance", obj.getString("distance"));
                map.put("ETA", obj.getString("ETA"));
                map.put("delivered", obj.getString("delivered"));
                map.put("deliveredLocation", obj.getString("deliveredLocation"));
                map.put("amount", obj.getString("amount"));
                map.put("phone", obj.getString("phone"));
                map.put("longAddress", obj.getString("longAddress"));
                map.put("addressID", obj.getString("addressID"));
                map.put("productName", obj.getString("productName"));
                map.put("itemList", obj.getString("itemList"));

                map.put("latlng", obj.getString("latlng"));
                map.put("instruction", obj.getString("instruction"));
                map.put("instructionList", obj.getString("instructionList"));
                map.put("meal_id", obj.getString("meal_id"));

                // "_id" is the position in the stored array and is reassigned on each load, so it
                // matches the order at load time, not after later reordering.
                map.put("_id", i);

                items.add(map);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Only the most recently shown dialog is tracked; it is not cancelable, so
     * RemoveProgressDialogue is the way it closes.
     */
    private static ProgressDialog progress;
    public static void ShowProgressDialogue(Context context, String message)
    {
        try
        {
            progress = new ProgressDialog(context);
            progress.setMessage(message);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            progress.show();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog is tracked; exceptions while hiding or dismissing are printed
     * and swallowed, and the reference is cleared only on success.
     */
    public static void RemoveProgressDialogue()
    {
        try
        {
            if (progress != null)
            {
                progress.hide();
                progress.dismiss();
                progress = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A null listener, as OnLastLocationPosted passes, leaves an OK button that only closes the
     * dialog.
     */
    public static void ShowAlertDialogue1(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setIcon(R.drawable.icon);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("OK", listener);
        alertDialog.show();
    }

    /**
     * Two buttons with their own listeners; the dialog can also be dismissed with back or an
     * outside touch, which calls neither listener.
     */
    public static void ShowAlertDialogue2(Context context, String option1, String option2, String title, String message, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setIcon(R.drawable.icon);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(option1, listener1);
        alertDialog.setNegativeButton(option2, listener2);

        alertDialog.show();
    }

    /**
     * Same as ShowAlertDialogue2, but not cancelable, so the user must press one of the two
     * buttons.
     */
    public static void ShowAlertDialogueNotCancel2(Context context, String option1, String option2, String title, String message, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setIcon(R.drawable.icon);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(option1, listener1);
        alertDialog.setNegativeButton(option2, listener2);
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    public static void ShowAlertDialogueNotCancelable(Context context, String title, String message, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setIcon(R.drawable.icon);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("OK", listener);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Used by GPSStatus, PostData, ping, the log helpers and OnLastLocationPosted. ping runs at
     * the start of most location methods, so this must already be set, or they throw
     * NullPointerException.
     */
    private static Context applicationContext;
    /**
     * Must run before StartPostingLocation, StopPostingLocation and PostLocation, which use
     * locationManager, finder and mHandler without null checks.
     */
    public static void SetupLocationPosting(Context context)
    {
        mHandler = new Handler();
        finder = new LocationFinder(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        applicationContext = context;
    }

    public static void SetContext(Context _applicationContext)
    {
        applicationContext = _applicationContext;
    }

    /**
     * Does nothing while already posting. Without fine-location permission it only requests it, so
     * the caller must call again after the grant. Otherwise it registers for updates from the best
     * enabled provider every 5000 ms with no minimum distance. It posts at once if GPS is on, or
     * shows the finder's settings alert. With no provider, the alert's OK calls this method again,
     * repeating until one is enabled.
     */
    public static void StartPostingLocation(final Activity applicationContext)
    {
        ping("START POSTING LOCATION");
        if(postingLocation == false)
        {
            // The parameter hides the static field, hence the explicit Util. qualifier; the
            // Activity stored here is also what later dialogs are built on.
            Util.applicationContext=applicationContext;
            if(ActivityCompat.checkSelfPermission(applicationContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(applicationContext, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, Util.REQUEST_LOCATION);
            }
            else
            {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_LOW);

                String provider = locationManager.getBestProvider(criteria, true);

                if(provider != null)
                {
                    ping("HAS LOCATION PERMISSION");
                    // Set before the GPS check, so posting counts as active even when only the
                    // settings alert is shown.
                    postingLocation = true;
                    locationManager.requestLocationUpdates(provider, 5000, 0, locationListener);
                    GPSStatus();
                    if (GpsStatus) {
                        PostLocation();
                    }else{
                        finder.showSettingsAlert();
                    }
                }
                else
                {
                            Util.ShowAlertDialogue1(applicationContext, "ALERT!", "Location services disabled. Please enable your location services and click \"OK\" button.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Util.StartPostingLocation(applicationContext);
                                        }
                                    });
                }
            }
        }
    }

    /**
     * Stops the status checker and the location updates. When the latest sample time was already
     * queued, it is moved forward 1 ms so it no longer equals lastKnownLocationSavedTime. After
     * this, PostLocation and PostData treat their upload as the final one.
     */
    public static void StopPostingLocation(Activity applicationContext)
    {
        ping("STOP POSTING LOCATION");
        if(postingLocation == true)
        {
            postingLocation = false;
            mHandler.removeCallbacks(mStatusChecker);
            locationManager.removeUpdates(locationListener);
            Util.applicationContext=applicationContext;
            if(lastKnownLocationSavedTime==lastKnownLocationTime)
                lastKnownLocationTime++;
            Log.e("working", "last");
        }
    }

    /**
     * Flips once, on the first listener callback, so "FETCHED_FIRST_LOCATION" is logged only once
     * per process.
     */
    private static boolean locationFetched;
    static final int LOCATION_SERVICE_ID=175;
    static final String START_LOCATION_SERVICE="startLocationService";
    static final String STOP_LOCATION_SERVICE="stopLocationService";
    /**
     * Picks the sample from newLocation if set; otherwise it keeps lastKnownLocation and asks the
     * finder only when that is null. It queues the sample with the current time, then either
     * defers or builds and sends one payload. The payload has name, email, phone, hubID, a
     * "location" array of queued samples and a "data" array of every item's status.
     */
    public static void PostLocation()
    {
        try {
            ping("POSTING LOCATION");
            if(newLocation==null) {
                if (lastKnownLocation == null) {
                    if (finder.canGetLocation)
                        lastKnownLocation = finder.getLocation();
                }
            }
            else
            {
                ping("GOT LAST LOCATION");
                lastKnownLocation=newLocation;
            }
                lastKnownLocationTime = System.currentTimeMillis();
                if (lastKnownLocationSavedTime != lastKnownLocationTime) {
                    // lastKnownLocation can still be null here and is queued anyway; the payload
                    // below leaves a null entry out.
                    lastKnownLocations.add(lastKnownLocation);
                    lastKnownLocationTimes.add(lastKnownLocationTime);
                    lastKnownLocationSavedTime = lastKnownLocationTime;
                }

            // A request in flight defers sending; three calls during one slow request queue three
            // samples, and the first call after its reply sends four. If posting has stopped,
            // reaching here ends the run with the completion dialog.
            if(processingLocations>0||lastKnownLocations.size()<=0) {
                ping("LAST LOC");
                if (postingLocation == false) {
                    OnLastLocationPosted();
                }
                return;
            }
            // Snapshot of the queue size, used both as the loop bound and as the in-flight marker
            // that blocks further sends.
            processingLocations=lastKnownLocations.size();
            ping("FIRST NAME JS"+lastKnownLocations.size());
            JSONObject payload=new JSONObject();
            try {
                payload.put("name", deliveryBoyName);
                payload.put("email", deliveryBoyEmail);
                payload.put("phone", deliveryBoyPhoneNumber);
                payload.put("hubID", deliveryBoyHub);
                JSONArray locations=new JSONArray();
                if(processingLocations>0){
                    ping("SECOND LOC JS");
                    for(int i=0;i<processingLocations;i++) {
                        // Null samples are left out, so the array can be shorter than the count
                        // sent.
                        if(lastKnownLocations.get(i)!=null) {
                            ping("THIRD LOC UP");
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("lat", lastKnownLocations.get(i).getLatitude());
                            jsonObject.put("lng", lastKnownLocations.get(i).getLongitude());
                            jsonObject.put("time", lastKnownLocationTimes.get(i));
                            System.out.println("stlat" + lastKnownLocations.get(i).getLatitude());
                            System.out.println("stlon" + lastKnownLocations.get(i).getLongitude());
                            locations.put(jsonObject);
                        }
                    }
                }
                else {
                    if(finder.canGetLocation()) {
                        ping("FOURTH LOC UP");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("lat", finder.getLatitude());
                        jsonObject.put("lng", finder.getLongitude());
                        jsonObject.put("time", System.currentTimeMillis());
                        System.out.println("stlat"+finder.getLatitude());
                        System.out.println("stlon"+finder.getLongitude());
                        locations.put(jsonObject);
                    }
                }

                payload.put("location",locations);
                // One entry per item in current route order: delivered items carry status
                // DELIVERED with their time string and location, pending ones ENROUTE with their
                // ETA string.
                JSONArray array = new JSONArray();
                for (int i = 0; i < items.size(); ++i) {
                    JSONObject object = new JSONObject();
                    object.put("orderID", items.get(i).get("orderNumber").toString());
                    object.put("customerName", items.get(i).get("name").toString());
                    object.put("latlng", items.get(i).get("latlng").toString());
                    String deliveredTime = items.get(i).get("delivered").toString();
                    if (deliveredTime.length() > 0) {
                        object.put("status", "DELIVERED");
                        object.put("time", deliveredTime);
                        object.put("deliveredLocation", items.get(i).get("deliveredLocation").toString());
                    } else {
                        String ETA = items.get(i).get("ETA").toString();
                        object.put("status", "ENROUTE");
                        object.put("time", ETA);
                    }
                    array.put(object);
                }
                payload.put("data", array);
            }
            catch (JSONException | NullPointerException e)
            {
                e.printStackTrace();
                ping("EXCEPTION1");
            }
            try {
                String jsonData = payload.toString();
                System.out.println("Datapasss" + jsonData);
               // The queues are emptied before the request completes, so after this the samples
               // exist only in jsonData.
               lastKnownLocationTimes.clear();
                lastKnownLocations.clear();
                PostData(jsonData);
            }catch (NullPointerException e){
                ping("EXCEPTION2");
                e.printStackTrace();
            }
        }
        catch (IndexOutOfBoundsException | NullPointerException e)
        {
            ping("EXCEPTION2");
            e.printStackTrace();
        }
    }

    /**
     * Sends the payload through RestCallManager.GetRequest using applicationContext. Success
     * clears processingLocations so the next PostLocation can send, and the first success per
     * process is logged once.
     */
    public static void PostData(String jsonData)
    {
        ping("START DATA");
        // The JSON is placed in the URL path of a GET request, percent-encoded, so names or times
        // holding #, ?, /, % or non-ASCII characters arrive whole; spaces become %20.
        String urlText = Util.GetServerURL() + "updatedeliverylocation/" + Uri.encode(jsonData);
        Log.e("url", urlText);

        urlText = urlText.replaceAll(" ", "%20");

        RestCallManager.GetRequest(applicationContext, urlText, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("response", response.toString());
                ping("RESPONSE"+response);
                processingLocations=0;
                if(locationPosted==false)
                {
                    locationPosted=true;
                    ping("POSTED_FIRST_LOCATION");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                ping("VOLLEY E");
                NetworkResponse networkResponse = error.networkResponse;

                // For a server error with a body, the body is decoded using the charset from the
                // response headers, falling back to UTF-8, and parsed as JSON; a decode or parse
                // failure is logged as "VOLLEY E1" or "VOLLEY E2".
                if (error instanceof ServerError && networkResponse != null) {
                    try {
                        String res = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                        new JSONObject(res);
                    } catch (UnsupportedEncodingException e) {
                        ping("VOLLEY E1");
                        e.printStackTrace();
                    } catch (JSONException e) {
                        ping("VOLLEY E2");
                        e.printStackTrace();
                    }
                }

                System.out.println("ssdsdsd" + error.getMessage());
                ping("LOCATION POSTING FAILED : " + error.getMessage());
                // Cleared on failure too; otherwise PostLocation would never send again after one
                // failed request.
                processingLocations=0;
                // Once posting has stopped, a failed final upload is retried with the same data
                // every 5 s until it succeeds. While posting is active, the next PostLocation
                // sends new data instead.
                if (postingLocation == false) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PostData(jsonData);
                        }
                    }, 5000);
                }
            }
        });
    }

    /**
     * Reached from PostLocation once posting has stopped and nothing is left to send. It closes
     * the progress dialog and shows the final alert, built on applicationContext, which
     * StartPostingLocation and StopPostingLocation set to an Activity.
     */
    public static void OnLastLocationPosted()
    {
        RemoveProgressDialogue();
        ping("DELIVERY COMPLETED");
        Util.ShowAlertDialogue1(applicationContext, "DELIVERY COMPLETED", "Last Order successfully marked as delivered and Location posting stopped! You can close the app now.", null);
    }

    /**
     * Starts LocationService with the start action unless a foreground instance is already
     * running; an instance that is running but not in the foreground gets the start intent again.
     */
    public static void startLocationService(Context context)
    {
        if(isLocationServiceRunning(context)==false)
        {
            Intent startLocationServiceIntent = new Intent(context, LocationService.class);
            startLocationServiceIntent.setAction(START_LOCATION_SERVICE);
            context.startService(startLocationServiceIntent);
        }
    }



    /**
     * getRunningServices on newer Android versions still lists the caller's own services, which
     * covers LocationService. A null ActivityManager or no match gives false.
     */
    public static boolean isLocationServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (LocationService.class.getName().equals(service.service.getClassName())) {
                    if (service.foreground) {
                        return true;
                    }

                }
            }
            return false;
        }
        return false;
    }



    /**
     * True when no item has an empty "delivered" value, so an empty list also counts as all
     * delivered.
     */
    public static boolean IsAllOrdersDelivered()
    {
        for(int i = 0; i < items.size(); ++i) {
            if (items.get(i).get("delivered").toString().length() <= 0) {
                return false;
            }
        }

        return true;
    }
    /**
     * Flips on the first successful location upload so "POSTED_FIRST_LOCATION" is logged only
     * once.
     */
    private static boolean locationPosted=false;

   /**
    * Appends one line, "timestamp:<ms>,location:<lat,lng or Unavailable>,message:<text>", to
    * mb_log in the app's files directory. The file is opened and closed on each call and grows
    * until clearLog. I/O errors are printed and ignored.
    */
   public static void ping(String pingStr)
    {
        String loc = "Unavailable";
        if(lastKnownLocation!=null){
             loc = lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude();
        }

            String timestamp = "" + System.currentTimeMillis();

            String log_tag = "timestamp:"+timestamp + ",location:"+loc+",message:"+pingStr;
            File file = new File(applicationContext.getFilesDir(),"mb_log");
            if(!file.exists()){
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true)); // the true will append the new data
            buf.append(log_tag);
            buf.newLine(); // add a new line to the end
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }



    }
    /**
     * Truncates the log, leaving a single empty line; does nothing when the file does not exist.
     */
    public static void clearLog(){
        File file = new File(applicationContext.getFilesDir(),"mb_log");
        if(file.exists()){
            try {
                BufferedWriter buf = new BufferedWriter(new FileWriter(file, false)); // false overwrites the existing data
                buf.append("");
                buf.newLine(); // add a new line to the end
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the whole log with each line ending in "\n". ret is assigned only after the full
     * read, so any read failure returns "", as does a missing file. Reading uses the platform
     * default charset, as FileWriter does when ping writes.
     */
    public static String getLogFileData(){

        File file = new File(applicationContext.getFilesDir(),"mb_log");
        String ret = "";
        if(file.exists()){
            try {
                FileInputStream inputStream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String receiveString = "";

                while ( (receiveString = reader.readLine()) != null ) {
                    sb.append(receiveString).append("\n");
                }
                ret = sb.toString();

                reader.close();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return  ret;

        }
        else
        {
            return ret;
        }
    }

    public static boolean isGpsPopup = false;
    /**
     * Once posted to mHandler, it reschedules itself every 15000 ms and shows the finder's
     * settings alert on each tick that finds GPS off, until StopPostingLocation removes it.
     */
    public static Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            GPSStatus();
            if(!GpsStatus){
                finder.showSettingsAlert();
            }
            mHandler.postDelayed(mStatusChecker, 15000);
        }
    };
    /**
     * One button with a caller-chosen label; not cancelable, so pressing it is the only way out.
     */
    public static void ShowSingleActionAlertDialogue(Context context, String title, String message,
                                                     String singleAction, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setIcon(R.drawable.icon);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(singleAction, listener);
        alertDialog.setCancelable(false);
        alertDialog.show();

    }

    /**
     * Only on API 21 and later: drawing system-bar backgrounds is required for setStatusBarColor
     * to take effect. Older versions keep their default status bar.
     */
    public static void ChangeStatusBarColor(Activity activity){

        if (Build.VERSION.SDK_INT >= 21){

            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(Color.WHITE);

        }
    }
    /**
     * Held only in memory; empty until setApiKey is called in this process.
     */
    public static String getApiKey(){
        return apiKey;
    }
    public static void setApiKey(String apikey){
        apiKey=apikey;
    }

    /**
     * Sends a form POST to "delboyarriveddetails" with the rider email as delivery_boy_id and
     * status "1". Only a response whose "status" equals "OK", ignoring case, calls
     * GetVerificationSuccess. Any other status, a missing status field or a network error calls
     * GetVerificationFailed. The email is empty unless SetDeliveryBoyEmail ran in this process.
     */
    public static void PostVerifiedAndSendSMS(String idChef, String mealType, final Activity activity,
                                              final VerificationListener listener)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("delivery_boy_id", Util.GetDeliveryBoyEmail());
        params.put("id_chef", idChef);
        params.put("meal_type", mealType);
        params.put("status", "1");

        RestCallManager.PostRequest(activity, Util.GetServerURL() + "delboyarriveddetails", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.e("arrived", "u" + response.toString());
                    if(response.getString("status").equalsIgnoreCase("OK")){
                        listener.GetVerificationSuccess(response);
                    }else{
                        listener.GetVerificationFailed();
                    }
                } catch (JSONException e) {
                    listener.GetVerificationFailed();
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("err-arrr", "u" + error.toString());
                listener.GetVerificationFailed();
            }
        });


    }

    /**
     * Registered by StartPostingLocation. Each fix only refreshes lastKnownLocation and its time;
     * queueing and uploading happen in PostLocation. Status changes are only logged, and provider
     * switches are written to mb_log.
     */
    public static LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Log.d("test", "LOCATION_AVAILABLE");
                    break;

                case LocationProvider.OUT_OF_SERVICE:
                    Log.d("test", "LOCATION_OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.d("test", "LOCATION_TEMPORARILY_UNAVAILABLE");
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            ping("LOCATION_ENABLED");
        }

        @Override
        public void onProviderDisabled(String provider) {
            ping("LOCATION_DISABLED");
        }

        @Override
        public void onLocationChanged(Location newLocation) {
            System.out.println("locatttttttt");
            if (newLocation != null) {
                lastKnownLocation=newLocation;
            }
            else
            {
                // A null fix falls back to the finder's own reading, which can itself be null.
                lastKnownLocation=finder.getLocation();
            }

            lastKnownLocationTime = System.currentTimeMillis();
            if(locationFetched == false)
            {
                locationFetched = true;
                ping("FETCHED_FIRST_LOCATION");
            }
        }
    };
    private static FusedLocationProviderClient fusedLocationClient;
    Handler handler;
    boolean gogit = false;
    /**
     * Callback pair for PostVerifiedAndSendSMS; each request ends in a call to one of the two,
     * success receiving the full response object.
     */
    public interface VerificationListener
    {
        void GetVerificationSuccess(JSONObject response);

        void GetVerificationFailed();
    }

}
