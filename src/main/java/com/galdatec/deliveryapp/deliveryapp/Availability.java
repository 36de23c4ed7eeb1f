/*
 * Loads a delivery person's per-day lunch and dinner availability from the server, lets them
 * toggle it, and posts the whole set back. onCreate calls getData, whose response goes to
 * showData. showData fills availabilityList and hands that same list, along with the server's
 * current hour, to an AvailabilityAdapter. Checkbox changes come back through the
 * AvailabilityListener callbacks, which edit the list entries in place. The save button then runs
 * sendData and postData to serialize and upload the list. A failed fetch opens a retry/back
 * dialog, and save outcomes are shown as snackbars.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Availability extends AppCompatActivity implements AvailabilityAdapter.AvailabilityListener {

    /**
     * View references bound once in onCreate. parent_avail is the anchor every snackbar in this
     * screen is attached to.
     */
    RecyclerView recyclerView;
    TextView deliveryBoy_avail,avail_head,head_dinner, head_lunch, head_day;
    MaterialButton saveChanges;
    Toolbar toolbar_avail;
    RelativeLayout parent_avail;
    /**
     * Holds the time parsed from the server's "current_time"; only its hour of day is used, to
     * decide whether the first row is locked.
     */
    Date date_hr;

    /**
     * Shared between showData, the checkbox callbacks and sendData. It stays null until the first
     * successful load, so sendData can tell that nothing has arrived yet. Later reloads clear and
     * refill this same instance.
     */
    ArrayList<AvailabilityModel> availabilityList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_availability);

        recyclerView = findViewById(R.id.recyclerAvail);
        deliveryBoy_avail = findViewById(R.id.deliveryBoy_avail);
        avail_head = findViewById(R.id.avail_head);
        head_dinner = findViewById(R.id.head_dinner);
        head_lunch = findViewById(R.id.head_lunch);
        head_day = findViewById(R.id.head_day);
        saveChanges = findViewById(R.id.saveChanges);
        toolbar_avail = findViewById(R.id.toolbar_avail);
        parent_avail = findViewById(R.id.parent_avail);

        setSupportActionBar(toolbar_avail);
        // Both custom fonts are loaded from the app's assets folder, and the bold one is applied
        // to every header and to the save button.
        Util.ChangeStatusBarColor(this);
        Typeface bold = Typeface.createFromAsset(getAssets(),"DINNEXTLTPRO-BOLD.OTF");
        Typeface regular = Typeface.createFromAsset(getAssets(),"DINNEXTLTPRO-REGULAR.OTF");

        deliveryBoy_avail.setTypeface(bold);
        avail_head.setTypeface(bold);
        head_dinner.setTypeface(bold);
        head_lunch.setTypeface(bold);
        head_day.setTypeface(bold);
        saveChanges.setTypeface(bold);

        // The delivery person's email is shown as the heading; the same value is the id in both
        // request URLs and the save form.
        deliveryBoy_avail.setText(Util.GetDeliveryBoyEmail());

        // The fetch starts on every creation, so rotating the screen or recreating the activity
        // reloads from the server and drops any unsaved toggles.
        getData();

        saveChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData();

            }
        });
    }

    //add options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_avail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //handling actions in options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The only handled menu item opens LogView; anything else falls through to the default
        // handling.
        if (item.getItemId() == R.id.item1) {
            startActivity(new Intent(Availability.this,LogView.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Requests availability for this delivery person starting from Util.GetDate(), for example
     * <server>getdeliveryboyavailability/<email>/<date>. A progress dialog stays up until either
     * callback removes it, so each path must call RemoveProgressDialogue before showing anything
     * else.
     */
    public void getData(){
        Util.ShowProgressDialogue(this,"Fetching Availability");
        String url = Util.GetServerURL() + "getdeliveryboyavailability/" +
                Util.GetDeliveryBoyEmail() + "/" + Util.GetDate();

        RestCallManager.GetRequest(getApplicationContext(), url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println(response);
                Util.RemoveProgressDialogue();
                showData(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.ping("AVAIL DATA ERROR");
                Util.RemoveProgressDialogue();
                // A network or HTTP failure lands here, while an answer whose status is not "ok"
                // lands in showData's KO branch; both offer the same retry.
                ShowDataFetchErrorAlert();
            }
        });
    }

    /**
     * The dialog can't be dismissed by tapping outside, so the user has to pick RETRY, which
     * repeats getData, or BACK, which closes the activity.
     */
    private void ShowDataFetchErrorAlert() {
        Util.ShowAlertDialogueNotCancel2(this,
                "RETRY",
                "BACK",
                "Error!",
                "Error Getting Data", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getData();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Availability.this.finish();
                    }
                });
    }

    /**
     * Used when the server answers but the status isn't "ok", or the JSON can't be read; it has
     * the same choices as the error dialog.
     */
    private void ShowDataFetchKOAlert(){
        Util.ShowAlertDialogueNotCancel2(this,
                "RETRY",
                "BACK",
                "Alert!",
                "Please Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getData();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    public void showData(JSONObject response) {

        try {
            // A missing "status", "availability" or "current_time" key throws into the catch
            // below, which offers the same retry as a KO answer.
            if (response.getString("status").equalsIgnoreCase("ok")) {

                Util.ping("AVAIL DATA OK");


                // Reusing the list instead of replacing it keeps one instance that both the
                // adapter and this activity index into, so callback positions always refer to the
                // displayed entries.
                if(availabilityList == null) {
                    availabilityList = new ArrayList<>();
                } else {
                    availabilityList.clear();
                }
                int hour_delivery_availability;

                String time = response.getString("current_time");
                // The server time has no date part, so parsing gives a time on the epoch day in
                // the default time zone. Reading HOUR_OF_DAY in that same zone returns the hour
                // exactly as written, for example "19:05:00" gives 19.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

                try {
                      date_hr = sdf.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date_hr);
                hour_delivery_availability = calendar.get(Calendar.HOUR_OF_DAY);

                Log.e("time",String.valueOf(hour_delivery_availability));

                // Each element becomes one row in server order, and row 0 is the one the adapter
                // locks after 19:00.
                int size = response.getJSONArray("availability").length();
                for(int i=0; i < size; i++) {
                    JSONObject object = response.getJSONArray("availability").getJSONObject(i);
                    AvailabilityModel model = new AvailabilityModel(object);
                    availabilityList.add(model);
                }

                // A fresh adapter is built on every load because the hour it checks against is
                // fixed in its constructor.
                AvailabilityAdapter adapter = new AvailabilityAdapter(
                        this, this, availabilityList,hour_delivery_availability);
                LinearLayoutManager manager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(manager);
                recyclerView.setAdapter(adapter);
            } else {
                Util.ping("AVAIL DATA KO");
                ShowDataFetchKOAlert();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ShowDataFetchKOAlert();
        }



    }

    /**
     * position is the adapter position, which indexes the same list the adapter shows. Checked is
     * stored as 1 and unchecked as 0, the encoding that sendData uploads.
     */
    @Override
    public void lunchClickListener(int position, boolean isChecked) {
        if(isChecked) {
            availabilityList.get(position).setLunch(1);
        } else {
            availabilityList.get(position).setLunch(0);
        }
    }
    @Override
    public void dinnerClickListener(int position, boolean isChecked) {
        if(isChecked) {

            availabilityList.get(position).setDinner(1);
        } else {

            availabilityList.get(position).setDinner(0);
        }
    }

    /**
     * Only called by the adapter when a toggle on row 0 was refused because the server hour is 19
     * or later; the entry in availabilityList is left unchanged.
     */
    @Override
    public void outOfTimeListener(String mealName) {
        ShowCustomSnackBar("You cannot alter the next day's " + mealName + " after 7 pm!");
    }


    /**
     * Each entry is sent with all three values as strings, for example
     * {"timestamp":"<ms>","dinner":"1","lunch":"0"}. Until the days have loaded there is nothing to
     * send.
     */
    public void sendData() {
        if (availabilityList == null) {
            return;
        }
        int size = availabilityList.size();
        JSONArray array = new JSONArray();
        try {
            for(int i=0; i < size; i++) {
                JSONObject object = new JSONObject();
                object.put("timestamp", "" + availabilityList.get(i).getTimestamp());
                object.put("dinner",""+availabilityList.get(i).getDinner());
                object.put("lunch", ""+availabilityList.get(i).getLunch());
                array.put(object);
            }
            Log.e("data", array.toString());
            // The whole array is sent as one JSON string in a single form field rather than as a
            // JSON request body.
            postData(array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
    /**
     * Posts two form fields, delivery_boy_id and availability. The status comparison ignores case,
     * so "ok" and "OK" both count as success. Every branch, including a non-JSON answer and a
     * network error, removes the progress dialog before showing its snackbar.
     */
    public void postData(String availability) {
        Util.ShowProgressDialogue(this,"Saving Changes");
        Map<String,String> map = new HashMap<>();
        map.put("delivery_boy_id", Util.GetDeliveryBoyEmail());
        map.put("availability", availability);

        String url = Util.GetServerURL() + "setdeliveryboyavailability";

        RestCallManager.PostRequest(this, url, map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.e("arrived","u" + response.toString());
                    if (response.getString("status").equalsIgnoreCase("OK")) {
                        Util.ping("AVAIL SENT OK");
                        Util.RemoveProgressDialogue();
                        ShowCustomGreenSnackBar("Saved Successfully");
                    } else  {
                        Util.ping("AVAIL SENT KO");
                        Util.RemoveProgressDialogue();
                        ShowCustomSnackBar("Please try again later");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.RemoveProgressDialogue();
                    Util.ping("AVAIL SENT EX");
                    ShowCustomSnackBar("Please try again");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                Util.ping("AVAIL SENT ERROR");
                Util.RemoveProgressDialogue();
                // The raw VolleyError text is appended to the message, so the snackbar shows the
                // exception class and its message.
                ShowCustomSnackBar("Error" + error.toString());
            }
        });
    }


    /**
     * Green background for success; otherwise identical to ShowCustomSnackBar, which uses
     * bg_snackbar for failures and warnings.
     */
    public void ShowCustomGreenSnackBar(String message){
        Snackbar snackbar = Snackbar.make(parent_avail, message, Snackbar.LENGTH_LONG);
        TextView snackBarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        Typeface font = Typeface.createFromAsset(getAssets(), "DINNEXTLTPRO-REGULAR.OTF");
        snackBarTextView.setTypeface(font);
        snackBarTextView.setTextColor(ContextCompat.getColor(Availability.this, R.color.white));
        // On Marshmallow and later the text is centred with a text-alignment setting; older
        // versions fall back to horizontal gravity.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            snackBarTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            snackBarTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        snackbar.getView().setBackground(ContextCompat.getDrawable(Availability.this,R.drawable.green_snack_bg));
        // setMinimumHeight takes pixels, so this is 50 px regardless of screen density.
        snackbar.getView().setMinimumHeight(50);
        snackbar.show();
    }
    public void ShowCustomSnackBar(String message){
        Snackbar snackbar = Snackbar.make(parent_avail, message, Snackbar.LENGTH_LONG);
        TextView snackBarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        Typeface font = Typeface.createFromAsset(getAssets(), "DINNEXTLTPRO-REGULAR.OTF");
        snackBarTextView.setTypeface(font);
        snackBarTextView.setTextColor(ContextCompat.getColor(Availability.this, R.color.white));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            snackBarTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            snackBarTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        snackbar.getView().setBackground(ContextCompat.getDrawable(Availability.this,R.drawable.bg_snackbar));
        snackbar.getView().setMinimumHeight(50);
        snackbar.show();
    }
}
