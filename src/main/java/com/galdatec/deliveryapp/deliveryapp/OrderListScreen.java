/*
 * Util holds the shared order list and the route lock. This activity fills that list, renders
 * names and counts, and hands row positions to ItemDetailsScreen, which uses them as indexes into
 * Util.items. After rendering, undelivered orders start location posting, and a later permission
 * grant retries that start. Fetch and parse failures share one retry-or-leave dialog.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The day's route: the saved one while it is locked, else the orders fetched from the server,
 * which then lock it. A tap opens that order.
 */
public class OrderListScreen extends AppCompatActivity {
    ListView orderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list_screen);
        orderList = findViewById(R.id.orderList);
        Util.InitSharedPreferences(this);

        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OrderListScreen.this, ItemDetailsScreen.class);
                // The row position equals the order's index in Util.items, and also its "_id" when
                // fetched, because ShowOrders builds the rows in list order.
                intent.putExtra("ITEM", position);
                startActivity(intent);
            }
        });

        if (Util.IsDeliveryRouteLocked()) {
            Util.LoadDeliveryItems();
            ShowOrders();
        } else {
            getData();
        }
    }

    public void getData() {
        Util.ShowProgressDialogue(this, "Fetching Orders");
        // The URL is the server URL, then getdeliveryorders/, the email saved at the launcher, a
        // slash and Util's date.
        String url = Util.GetServerURL() + "getdeliveryorders/" + Util.GetDeliveryBoyEmail() + "/" + Util.GetDate();
        RestCallManager.GetRequest(getApplicationContext(), url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The progress dialog is removed on both paths before any further UI is shown.
                Util.RemoveProgressDialogue();
                showData(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.RemoveProgressDialogue();
                ShowDataFetchErrorAlert();
            }
        });
    }

    /**
     * Each order keeps every field the server sent, as text, and "_id", its position.
     */
    public void showData(JSONObject response) {
        try {
            // A missing "data" array, or an element that is not an object, throws JSONException
            // and leads to the retry dialog.
            JSONArray data = response.getJSONArray("data");
            // The list is replaced before parsing, so a failure partway leaves only the orders
            // read so far in Util.items.
            Util.items = new ArrayList<>();
            for (int i = 0; i < data.length(); ++i) {
                JSONObject obj = data.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns numbers and nested values into their text, so each value
                    // from the server is stored as a String.
                    map.put(key, obj.getString(key));
                }
                // Put after the server fields, so an "_id" sent by the server is overwritten by
                // the index, which is an Integer unlike the other values.
                map.put("_id", i);
                Util.items.add(map);
            }
            // Locking only after the whole array has parsed means a failed parse leaves the route
            // unlocked, so it can be fetched again.
            Util.LockDeliveryRoute();
            ShowOrders();
        } catch (JSONException e) {
            e.printStackTrace();
            ShowDataFetchErrorAlert();
        }
    }

    private void ShowOrders() {
        // Each order must carry "name" and "count", and a missing one makes toString throw.
        String[] name = new String[Util.items.size()];
        String[] count = new String[Util.items.size()];
        for (int i = 0; i < Util.items.size(); ++i) {
            name[i] = Util.items.get(i).get("name").toString();
            count[i] = Util.items.get(i).get("count").toString();
        }
        orderList.setAdapter(new CustomDetailsAdapter(this, name, count));

        // Posting starts only while some order is undelivered, and with all delivered the list is
        // shown without it.
        if (!Util.IsAllOrdersDelivered()) {
            Util.SetupLocationPosting(this);
            StartPostingLocation();
        }
    }

    /**
     * The GPS check loop is posted once, when this call turns posting on.
     */
    private void StartPostingLocation() {
        // Read before the Util call, so the check below can tell whether that call switched
        // posting on.
        boolean wasPosting = Util.postingLocation;
        Util.StartPostingLocation(this);
        if (!wasPosting && Util.postingLocation) {
            // The handler binds to the calling thread's looper, the main one here. Skipping the
            // post when posting was already on keeps a second checker from running alongside the
            // first.
            new Handler().post(Util.mStatusChecker);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and any other request code is ignored here.
        if (requestCode == Util.REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            StartPostingLocation();
        }
    }

    private void ShowDataFetchErrorAlert() {
        Util.ShowAlertDialogueNotCancel2(this, "RETRY", "BACK", "Error!", "Error Getting Data", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // RETRY refetches and shows the progress dialog again, while BACK closes the
                // screen.
                getData();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
}
