/*
 * Shows one delivery order from the shared Util.items list and handles the courier's actions on
 * it. onCreate reads the "ITEM" index from the intent, and callNextOrder copies that order's map
 * values into this activity's fields through ParseStringData and renders them in DataBind. Buttons
 * open confirmation dialogs that send GET requests through RestCallManager: marking delivered
 * advances itemNo and redraws the screen for the next order, tagging posts the last known device
 * position for addressID, and nearby SMS calls a script URL. Callbacks read fields such as orderID
 * when they fire, so anything callNextOrder overwrites changes what later callbacks send.
 * LocationService is started on resume unless already running in the foreground, and is told to
 * stop on destroy.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the bottom sheet listener so that the support sheet opened from the support row
 * reports the reason it collects to onButtonClicked.
 */
public class ItemDetailsScreen extends AppCompatActivity  implements
        ContactBottomSheetDailog.BottomSheetListener{
    /**
     * View references are bound in onCreate and stay null until setContentView and findViewById
     * have run there.
     */
    TextView txt_vmap,txt_callcust,txt_me,txt_deinst,txt_support,txt_delleft,txtyouhave;
    TextView itemid,customerNameText, slottime, headerText, addressText, orderAmount, leftNum, txtmealId;
    LinearLayout phoneNumber,delInstru,mapbutton,support;
    Button deliveredbutton, nearbybutton,tagbutton,skipDelivery;
    LocationManager locationManager;
    RecyclerView instRecyclerview;
    ArrayList<String> instructions;
    InstructionsAdapter instructionsAdapter;
    /**
     * Per-order values written by ParseStringData; customerName starts empty so the dialogs that
     * build messages from it have text before any order is parsed.
     */
    String orderID, customerName = "";
    /**
     * Request code that onActivityResult matches to recognise the result of the location settings
     * resolution dialog.
     */
    private final static int REQUEST_CHECK_SETTINGS = 4;
    /**
     * Copied from the current Util.items map; each callNextOrder with a valid index overwrites
     * them, and later network callbacks read whatever values are current.
     */
    String timeSlot, address, totalAmount, phone,jsonban,jsonrev;
    String addressID, productName, latlng, mealid;
    RelativeLayout parent_layout_detail;
    Toolbar detail_tool;
    /**
     * Position source for the device origin in FetchDistance.
     */
    LocationFinder finder;
    private FusedLocationProviderClient fusedLocationClient;
    String[] name = null;
    String[] count = null;
    /**
     * Keeps the last fix passed to SetLocation so that the retry in SetLocationFailed resends the
     * same coordinates without asking for a new fix.
     */
    Location customerLocation = null;
    /**
     * Index into Util.items of the order whose travel time FetchDistance requests next; only
     * parseMatrixData advances it, once per handled response.
     */
    int currentOriginIndex = 0;
    /**
     * Running arrival time in epoch milliseconds; reset to now when a leg starts from the device,
     * then each leg's duration plus offset is added in parseMatrixData.
     */
    long eta = 0;
    /**
     * Index into Util.items of the order on screen; -1 until onCreate reads the intent extra, then
     * incremented after each confirmed delivery.
     */
    int itemNo = -1;
    /**
     * Holds the most recently shown support sheet so onButtonClicked can dismiss it.
     */
    ContactBottomSheetDailog bottomSheetDailog;

    /**
     * Registered by GetLocation for continuous updates; it unregisters itself only once a fix no
     * older than one minute arrives, and stale fixes keep updates flowing.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            // Example: at a clock of 600,000 ms the cutoff is 540,000 ms, so a fix stamped 550,000
            // ms stops updates and one stamped 500,000 ms does not.
            long ts = System.currentTimeMillis() - (1 * 60 * 1000); // current time - 1min
            long locationTimestamp = location.getTime();

            if (locationTimestamp >= ts) {
                locationManager.removeUpdates(locationListener);
            }


        }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        // Provider enable and disable events are only printed; they do not change any state here.
        @Override
        public void onProviderEnabled(String s) {
            System.out.println(s);
        }

        @Override
        public void onProviderDisabled(String s) {
            System.out.println(s);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_list);
        // Fonts are read from the app's assets on every creation and applied to the views below.
        Typeface bold = Typeface.createFromAsset(getAssets(),"DINNEXTLTPRO-BOLD.OTF");
        Typeface light = Typeface.createFromAsset(getAssets(),"DINNEXTLTPRO-LIGHT.OTF");
        Typeface regular = Typeface.createFromAsset(getAssets(),"DINNEXTLTPRO-REGULAR.OTF");
        txtmealId = findViewById(R.id.txtmealId);
        mapbutton = findViewById(R.id.map);
        tagbutton =findViewById(R.id.tag);
        instRecyclerview = findViewById(R.id.instRecyclerview);
        delInstru = findViewById(R.id.delInstru);
        itemid = findViewById(R.id.orderID);
        customerNameText = findViewById(R.id.customerName);
        addressText = findViewById(R.id.address);
        slottime = findViewById(R.id.slot);
        headerText = findViewById(R.id.listHeader);
        orderAmount = findViewById(R.id.totalAmount);
        phoneNumber = findViewById(R.id.phoneNum);
        deliveredbutton = findViewById(R.id.deliveredButton);
        nearbybutton = findViewById(R.id.nearbyButton);
        leftNum = findViewById(R.id.leftNum);
        detail_tool = findViewById(R.id.detail_tool);
        txtyouhave=findViewById(R.id.txtyouhave);
        txt_delleft=findViewById(R.id.txt_delleft);
        txt_callcust=findViewById(R.id.txt_callcust);
        txt_vmap=findViewById(R.id.txt_vmap);
        txt_support = findViewById(R.id.txt_support);
        txt_me = findViewById(R.id.txt_me);
        txt_deinst = findViewById(R.id.txt_deinst);
        support = findViewById(R.id.support);
        skipDelivery = findViewById(R.id.skipDelivery);
        setSupportActionBar(detail_tool);
        tagbutton.setTypeface(bold);
        txtyouhave.setTypeface(bold);
        txt_delleft.setTypeface(bold);
        txt_callcust.setTypeface(bold);
        txt_vmap.setTypeface(bold);
        txt_support.setTypeface(bold);
        leftNum.setTypeface(bold);
        nearbybutton.setTypeface(bold);
        deliveredbutton.setTypeface(bold);
        orderAmount.setTypeface(bold);
        txt_support.setTypeface(bold);
        headerText.setTypeface(bold);
        slottime.setTypeface(bold);
        addressText.setTypeface(light);
        customerNameText.setTypeface(bold);
        txtmealId.setTypeface(bold);
        txt_me.setTypeface(regular);
        txt_deinst.setTypeface(bold);
        skipDelivery.setTypeface(bold);
        // Util setup runs before callNextOrder, which reads Util state while DataBind fills the
        // screen.
        finder = new LocationFinder(this);
        Util.SetupLocationPosting(this);
        Util.InitSharedPreferences(this);
        Util.ChangeStatusBarColor(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        parent_layout_detail = findViewById(R.id.parent_layout_detail);


        // Bundle.getInt returns 0 when the "ITEM" key is absent, so an intent without it opens the
        // first order.
        Bundle extras = getIntent().getExtras();
        itemNo = extras.getInt("ITEM");

        // The list must exist before callNextOrder, which clears it and fills it with the order's
        // instructions.
        instructions = new ArrayList<>();

        // Fills every field and view for the order at itemNo before any button handler can run.
        callNextOrder(itemNo);

        phoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallCustomer();
            }
        });

        deliveredbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Marking delivered requires location enabled per Util.GPSStatusFused; otherwise
                // the settings dialog opens, and accepting it brings the confirmation back through
                // onActivityResult.
                if( Util.GPSStatusFused(ItemDetailsScreen.this) ){
                    ShowMarkAsDeliveredAlert();
                } else {
                    // prompt user to enable gps
                    showLocationSettings();
                }

            }
        });


        nearbybutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendNearbySMSAlert();
            }
        });

        mapbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowMap();
            }
        });
        tagbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowTagLocation();
            }
        });
        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new sheet is built on every tap and replaces the field, so onButtonClicked
                // dismisses the latest one.
                bottomSheetDailog = new ContactBottomSheetDailog(ItemDetailsScreen.this,ItemDetailsScreen.this);
                bottomSheetDailog.setStyle(DialogFragment.STYLE_NORMAL,R.style.BottomSheetDialog);
                bottomSheetDailog.show(getSupportFragmentManager(),"ContactSheet");
            }
        });
        skipDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSkipDelivery();
            }
        });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first menu entry opens the log screen and the second the availability screen; any
        // other id falls through to the superclass.
        switch (item.getItemId())
        {
            case R.id.item1:
                Intent intent =new Intent(ItemDetailsScreen.this, LogView.class);
                startActivity(intent);
                return true;
            case R.id.item2:
                Intent avail = new Intent(ItemDetailsScreen.this, Availability.class);
                startActivity(avail);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Three cases: an index below the list size renders that order, an index equal to the size
     * shows the non-cancelable completion dialog, and a larger index does nothing. Example: with
     * three orders, delivering index 2 makes itemNo 3, which equals the size, so the completion
     * dialog appears and its button opens OrderListScreen and finishes this screen.
     */
    public void callNextOrder(int index){
        Log.e("step","4");
        if( index < Util.items.size() ){
            // Clearing first stops the previous order's instructions from accumulating, because
            // ParseStringData only appends.
            instructions.clear();
            ParseStringData(index);
            DataBind();
        } else if( index == Util.items.size() ){
            Util.ping("DELIVERY COMPLETED");
            Util.ShowAlertDialogueNotCancelable(ItemDetailsScreen.this,"DELIVERY COMPLETED","Last Order successfully marked as delivered and Location posting stopped! You can close the app now.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(ItemDetailsScreen.this,OrderListScreen.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
    /**
     * Redraws every view from the current fields and builds a fresh adapter on each call, so it
     * must run after ParseStringData has set those fields.
     */
    public void DataBind(){
        if (instructions.size()==0)
        {
            // INVISIBLE keeps the section's space in the layout while hiding it when the order has
            // no instructions.
            delInstru.setVisibility(View.INVISIBLE);
        }
        else
        {
            delInstru.setVisibility(View.VISIBLE);
        }

       // The skip button replaces the support row only for the order whose id onButtonClicked
       // stored through SetSkipItemId, so moving to another order brings the support row back.
       if (Util.GetSkipItemId().equals(orderID)){
           support.setVisibility(View.GONE);
           skipDelivery.setVisibility(View.VISIBLE);
       } else {
           support.setVisibility(View.VISIBLE);
           skipDelivery.setVisibility(View.GONE);
       }

        instructionsAdapter = new InstructionsAdapter(instructions, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        instRecyclerview.setLayoutManager(mLayoutManager);
        instRecyclerview.setAdapter(instructionsAdapter);

        itemid.setText(orderID);
        customerNameText.setText(customerName);
        addressText.setText(address);
        slottime.setText(timeSlot);
        headerText.setText(productName);
        // The remaining count comes from Util.PendingDeliveries rather than from itemNo, so
        // skipped or already delivered orders are counted as Util decides.
        leftNum.setText(String.valueOf(Util.PendingDeliveries()));
        txtmealId.setText(mealid);
        // An empty amount string hides the amount view instead of showing a blank value.
        if( totalAmount.length() > 0 ) {
            orderAmount.setText(totalAmount);
            orderAmount.setVisibility(View.VISIBLE);
        } else {
            orderAmount.setVisibility(View.GONE);
        }

        // An order already recorded as delivered hides both action buttons, so revisiting it
        // cannot mark it again or resend the nearby SMS.
        if( Util.IsOrderDelivered(orderID) ){
            deliveredbutton.setVisibility(View.INVISIBLE);
            nearbybutton.setVisibility(View.INVISIBLE);
        } else {
            deliveredbutton.setVisibility(View.VISIBLE);
            nearbybutton.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Util.REQUEST_LOCATION brings a grant back through onRequestPermissionsResult to
     * lastKnownLocation.
     */
    public void checkPermissionAndCallLocation() {
        // With permission already granted it goes straight to lastKnownLocation; otherwise the
        // answer arrives later in onRequestPermissionsResult.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        )) {
            // ask permissions here using below code
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Util.REQUEST_LOCATION);

        } else {
            lastKnownLocation();
        }
    }

    /**
     * Asks the fused provider for its cached fix. The permission is checked again because retries
     * and the permission result also call this method, and a missing grant returns silently
     * without showing the progress dialog.
     */
    public void lastKnownLocation() {
        // check for permissions
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }
        // The progress dialog is shown before the asynchronous request; SetLocationSuccess,
        // SetLocationFailed or GetLocationFailed remove it.
        Util.ShowProgressDialogue(ItemDetailsScreen.this, "Tagging current location to the address...");
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(ItemDetailsScreen.this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some situations this can be null.
                        if (location != null) {
                            // Logic to handle location object
                            Log.e("taglocation","yes");
                            // A non-null fix goes straight to SetLocation, which posts it for this
                            // order's addressID.
                            SetLocation(location);
                        } else {
                            Log.e("taglocation","no");
                            // A null cached fix, for example right after location was turned on,
                            // ends in the retry dialog, which asks for the cached fix again.
                            GetLocationFailed();
                        }
                    }
                });
    }


    /**
     * Util.REQUEST_PHONE_CALL brings a grant back to this method, which then places the call.
     */
    private  void CallCustomer(){
        // The phone value from the order map is placed after the tel scheme as it stands.
        String callStr = "tel:"+phone;
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(callStr));
        // ACTION_CALL needs CALL_PHONE; without it the permission is requested and a grant comes
        // back to this same method.
        if (ActivityCompat.checkSelfPermission(ItemDetailsScreen.this, Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, Util.REQUEST_PHONE_CALL);
        } else {
            startActivity(callIntent);
        }
    }

    /**
     * Copies one order's map values into fields. If a key is missing, its toString throws and the
     * catch logs it, so every field after that key keeps the previous order's value and the
     * instructions added so far remain in the list.
     */
    private void ParseStringData(int i){
        try {
            Map order = Util.items.get(i);
            orderID = order.get("orderNumber").toString();
            customerName = order.get("name").toString();
            timeSlot = order.get("slot").toString();
            address = order.get("longAddress").toString();
            totalAmount = order.get("amount").toString();
            phone =order.get("phone").toString();
            addressID = order.get("addressID").toString();
            productName = order.get("productName").toString();
            latlng = order.get("latlng").toString();
            mealid = order.get("meal_id").toString();
            // The instruction list is stored as JSON array text of objects with an "instruction"
            // key; for example [{"instruction":"Ring bell"}] adds one entry "Ring bell".
            JSONArray mInstructionsList = new JSONArray(order.get("instructionList").toString());
            int mInstructionListLength = mInstructionsList.length();
            for (int j = 0; j < mInstructionListLength; j++) {
                JSONObject jobj = mInstructionsList.getJSONObject(j);
                instructions.add(jobj.get("instruction").toString());

            }
            Log.e("orderID",orderID);
            Log.e("cusname",customerName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Alternative fix path through LocationManager: the best enabled provider for fine accuracy at
     * low power is chosen and updates are requested with zero minimum time and distance, so they
     * keep arriving until locationListener unregisters.
     */
    private void GetLocation(){
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            // ask permissions here using below code
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Util.REQUEST_LOCATION);
        } else {
            Util.ShowProgressDialogue(ItemDetailsScreen.this, "Tagging current location to the address...");

            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            String provider = locationManager.getBestProvider(criteria, true);
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
        }
    }
    /**
     * Only the first result is checked; a denial or an empty result array from a cancelled prompt
     * does nothing, and the user has to tap the action again.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            switch (requestCode) {
                case Util.REQUEST_PHONE_CALL:
                    CallCustomer();
                    break;
                // A location grant continues with the fused cached fix rather than with
                // GetLocation.
                case Util.REQUEST_LOCATION:
                    lastKnownLocation();
                    break;
            }
        }
    }

    /**
     * Opens directions to the order's latlng string, for example "12.9,77.6", through whatever app
     * handles the view intent for that URL.
     */
    private void ShowMap(){
        String map = "http://maps.google.com/maps?daddr="+latlng;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(map));
        startActivity(intent);
    }

    private void SendNearbySMSAlert(){
        // Only YES has a listener, which sends the SMS; NO passes null for its action.
        Util.ShowAlertDialogue2(this, "NO", "YES", "Confirmation!", "Send nearby SMS to " + customerName + "?", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SendNearbySMS();
            }
        });
    }

    private void SendNearbySMS() {
        // The regular expression removes everything from the first space onward, so a two-word
        // name keeps only its first word and a single-word name is unchanged.
        String firstName = customerName.replaceAll(" .+$", "");
        // Query values are appended as they stand, with the delivery type read from Util at send
        // time.
        String url = Util.GetScriptURL() + "sms_sendnearby.php?"+"number="+phone+"&id_order="+orderID+"&type="+Util.GetDeliveryType()+"&name="+firstName;
        RestCallManager.GetRequest(getApplicationContext(), url, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString("status");
                    // Only a status of "ok" in any letter case counts as sent; another status
                    // shows no dialog, and a missing status key is only logged.
                    if( status.equalsIgnoreCase("ok") ){
                        OnNearbySMSSent();
                        Util.ping("Nearby SMS SENT");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.ping(orderID+" FAILED Nearby SMS : "+error.getMessage());
                OnNearbySMSFailed();
            }
        });
    }

    /**
     * Removes any progress dialog before showing the success alert so the two do not stack.
     */
    private void OnNearbySMSSent(){
        Util.RemoveProgressDialogue();
        Util.ShowAlertDialogue1(this, "Success!", "Nearby intimation SMS successfully sent!", null);
    }

    private void OnNearbySMSFailed(){
        Util.RemoveProgressDialogue();
        // RETRY resends with the current customerName, phone and orderID fields.
        Util.ShowAlertDialogue2(this, "OK", "RETRY", "Failed!", "Nearby intimation SMS Failed!", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SendNearbySMS();
            }
        });
    }

    private void ShowMarkAsDeliveredAlert(){
        // The confirmation shows the meal id, while the request sent afterwards uses orderID.
        Util.ShowAlertDialogue2(this, "No", "YES", "Confirmation!", "Mark mealID "+mealid +" as delivered?", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.ping("DELIVERED CLICKED");
                MarkItemAsDelivered();
            }
        });
    }

      /**
       * Sends the delivered status for the order on screen; the success handler runs
       * OnSuccessfullyMarkedAsDelivered first and advances to the next order only if that returns
       * true.
       */
      private void MarkItemAsDelivered(){
        Util.ShowProgressDialogue(this, "Changing status to delivered...");
        Util.ping("BEFORE DEL");
        String storedName = Util.GetDeliveryBoyName();
        String deliveryBoyName = "";
        // An empty stored name or email is turned into null, which string concatenation writes as
        // the text null in its path segment; a non-empty value is read again from Util.
        if(storedName.length() > 0){
            deliveryBoyName = Util.GetDeliveryBoyName();
        } else {
            deliveryBoyName = null;
        }
        String storedEmail = Util.GetDeliveryBoyEmail();
        String deliveryBoyEmail = "";
        if(storedEmail.length() > 0){
            deliveryBoyEmail = Util.GetDeliveryBoyEmail();
        } else {
            deliveryBoyEmail = null;
        }
       // The path is the order number, a fixed 1, then email and name, in that order.
       String url = Util.GetServerURL()+ "updatedeliverystatus_v2/" + orderID + "/1/"+ deliveryBoyEmail +"/"+deliveryBoyName;
        RestCallManager.GetRequest(getApplicationContext(), url, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("OrderIDDD"+orderID);
                Util.ping(orderID+" MARK AS DELIVERED");
                // SmsTriggerDelivered must run before itemNo++ and callNextOrder, because it reads
                // orderID when it builds its URL, and callNextOrder then overwrites orderID with
                // the next order's number. A refused update stays on this order.
                if (!OnSuccessfullyMarkedAsDelivered(response)) {
                    return;
                }


                // Posting the location and triggering the delivered SMS come after the server
                // accepted the status, so a refused update sends neither.
                Util.PostLocation();
                SmsTriggerDelivered();
                Log.e("step","3");
                itemNo++;
                Log.e("itemNo", String.valueOf(itemNo));
                // The advanced index is saved through Util before the next order is rendered.
                Util.SaveOrderIndex(itemNo);
                callNextOrder(itemNo);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error keeps itemNo and orderID unchanged, so RETRY sends the same
                // order again.
                Util.ping(orderID+" FAILED TO MARK AS DELIVERED : "+error.getMessage());
                OnFailedToMarkAsDelivered();

            }
        });
    }
    /**
     * Sends the delivered notification for orderID as it is at call time; its results are only
     * pinged, with no dialog and no retry.
     */
    private void SmsTriggerDelivered() {
        String url = Util.GetScriptURL() + "order_delivered.php?id="+orderID;
        Log.e("sms-url",url);
        RestCallManager.GetRequest(getApplicationContext(), url, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        Util.ping("SMS DELIVERED");
                        System.out.println("Smstrigger" + status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.ping("SMS FAILED TO MARK AS DELIVERED : "+error.getMessage());
            }
        });
    }
    private void ShowTagLocation(){
        // YES goes through checkPermissionAndCallLocation, which may ask for the location
        // permission before tagging.
        Util.ShowAlertDialogue2(this, "No", "YES", "Confirmation!", "Do you want to tag this location for " + customerName + "?", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.ping("TAG LOCATION USER");
                checkPermissionAndCallLocation();
            }
        });
    }
    private void ShowSkipDelivery(){
        // YES skips the order at itemNo and stays on that index.
        Util.ShowAlertDialogue2(this, "No", "YES", "Confirmation!", "Do you want to skip this Delivery?", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.ping(orderID+" SKIP DELIVERY");
                SkipDeliveryItem();
            }
        });
    }
    /**
     * When Util reports every order delivered, location posting stops and no success alert is
     * shown; the completion dialog then comes from callNextOrder once itemNo reaches the list
     * size.
     */
    public void DeliveryCompleteCheck(){
        if( Util.IsAllOrdersDelivered() ){
            // ALL ORDERS MARKED AS DELIVERED
            Util.StopPostingLocation(ItemDetailsScreen.this);
        } else {
            ShowMarkedAsDeliveredAlert("Order successfully marked as delivered!");
        }
    }
    /**
     * Runs before itemNo is incremented in the caller, so SetOrderAsDelivered(itemNo) marks the
     * order just confirmed, not the next one. Returns false when the server refused the update.
     */
    public boolean OnSuccessfullyMarkedAsDelivered(JSONObject response){
       // Only a status of "ok" in any letter case returns true; another status or a response
       // without a status key shows the retry dialog and returns false.
       try {
            String status = response.getString("status");
            if(status.equalsIgnoreCase("ok")){
                Util.RemoveProgressDialogue();
                // Records the delivery through Util by index, so it depends on itemNo still
                // pointing at the order just confirmed.
                Util.SetOrderAsDelivered(itemNo);
                DeliveryCompleteCheck();
                Log.e("step","2");
                return true;
            } else {
                OnFailedToMarkAsDelivered();
            }
        } catch (JSONException e) {
            OnFailedToMarkAsDelivered();
            e.printStackTrace();
        }
        Log.e("task2","compl");
        return false;
    }

    /**
     * RETRY reruns the whole request from the start, with a new progress dialog and the unchanged
     * orderID.
     */
    public void OnFailedToMarkAsDelivered(){
        Util.RemoveProgressDialogue();
        Util.ShowAlertDialogue2(ItemDetailsScreen.this, "OK", "RETRY", "Failed!", "Failed to change order status to delivered!", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MarkItemAsDelivered();
            }
        });
    }

    /**
     * The OK handler also removes any progress dialog that is still showing before dismissing the
     * alert.
     */
    private void ShowMarkedAsDeliveredAlert(String message){
        Util.ShowAlertDialogue1(this, "Success!", message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.RemoveProgressDialogue();
                dialog.dismiss();
            }
        });
    }

    private void ShowDeliveredSMSAlert(){
        // NO closes this screen, and YES sends the confirmation SMS.
        Util.ShowAlertDialogue2(this, "NO", "YES", "Confirmation!", "Send " + customerName + " a delivery confirmation SMS?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SendDeliveredSMS();
            }
        });
    }
    /**
     * Passes the script link and a form-style body with phone and order id to SMSSender; the two
     * callbacks below remove the progress dialog and show the outcome.
     */
    private void SendDeliveredSMS() {
        String id = "number="+phone+"&id_order="+orderID;
        String link = Util.GetScriptURL() + "sms_senddelivered.php";
        String[] data = {link, id};
        SMSSender sender = new SMSSender();
        sender.responseManager = new SMSSenderResponse() {
            @Override
            public void SMSSent() {
                OnDeliveredSMSSent();
            }

            @Override
            public void SMSSendingFailed() {
                OnDeliveredSMSFailed();
            }
        };
        sender.execute(data);
        // The progress dialog is shown after execute is called, and the sender's callbacks remove
        // it.
        Util.ShowProgressDialogue(this, "Sending SMS...");
    }

    private void OnDeliveredSMSSent(){
        Util.RemoveProgressDialogue();
        // Closing the success alert also finishes this screen.
        Util.ShowAlertDialogue1(this, "Success!", "Delivery confirmation SMS successfully sent!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private void OnDeliveredSMSFailed(){
        Util.RemoveProgressDialogue();
        Util.ShowAlertDialogue2(this, "OK", "RETRY", "Failed!", "Delivery confirmation SMS Failed!", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SendDeliveredSMS();
            }
        });
    }
    /**
     * Unregisters the LocationManager listener before posting, so no further fixes arrive during
     * the upload.
     */
    public void GetLocationSuccess(Location location) {
        locationManager.removeUpdates(locationListener);
        SetLocation(location);
    }
    public void GetLocationFailed() {
        Util.RemoveProgressDialogue();
        // RETRY uses the fused cached fix through lastKnownLocation, not LocationManager updates.
        Util.ShowAlertDialogue2(this, "OK", "RETRY", "Failed!", "Oops! Failed to get a good location fix. Please try again from a more open area.", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lastKnownLocation();
            }
        });
    }
    /**
     * Stores the fix for retries and posts it as path segments; for example addressID 42 with
     * latitude 12.5 and longitude 77.25 gives updateaddress/42/12.5/77.25 after the server URL.
     * Any parsed response counts as success, because the body is not read.
     */
    private void SetLocation(Location location){
        customerLocation = location;
        String url = Util.GetServerURL() + "updateaddress/" + addressID + "/" + location.getLatitude() + "/" + location.getLongitude();
        Log.e("tag_url",url);
        RestCallManager.GetRequest(getApplicationContext(), url, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SetLocationSuccess();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SetLocationFailed();
            }
        });
    }

    public void SetLocationSuccess(){
        Util.RemoveProgressDialogue();
        Util.ShowAlertDialogue1(this, "Success!", "Successfully tagged address of " + customerName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
    public void SetLocationFailed(){
        Util.RemoveProgressDialogue();
        Util.ShowAlertDialogue2(this, "OK", "RETRY", "Failed!", "Oops! Failed to tag location. Try again?", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resends the stored fix, so a retry reuses the same coordinates without a new
                // location request.
                SetLocation(customerLocation);
            }
        });
    }

    /**
     * Requests one leg's driving time from the distance matrix service for the order at
     * currentOriginIndex. The origin is the previous order's latlng while that order is still
     * pending, so arrival times chain; otherwise it is the device position and eta restarts at
     * now.
     */
    public void FetchDistance()
    {
        Log.e("fetchdistance","working");

            // Both strings start as the device position; origin may be replaced below, while
            // deviceOrigin keeps the device value.
            String origin = finder.getLatitude()+","+finder.getLongitude();
            String deviceOrigin = finder.getLatitude()+","+finder.getLongitude();
            System.out.println("origin_secondcase"+deviceOrigin);
            System.out.println("ogin"+origin);

        // The first order has no earlier stop, so it always starts from the device and from the
        // current time.
        if (currentOriginIndex > 0 ) {
            try {
                // start from the previous stop while it is still pending, otherwise from the current position
                if (Util.items.get(currentOriginIndex - 1).get("delivered").equals("")){
                    origin = "" + Util.items.get(currentOriginIndex - 1).get("latlng");
                    System.out.println("dfdfdfdfdfdf"+currentOriginIndex);
                }
                else {
                    System.out.println("dfdfdfdfdfdf"+origin);
                    eta = System.currentTimeMillis();
                    origin = "" + deviceOrigin;
                }

            } catch (NullPointerException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        } else {
            eta = System.currentTimeMillis();
        }

        // The destination is read with the unchanged index; parseMatrixData advances it only after
        // a response arrives.
        String destination = ""+Util.items.get(currentOriginIndex).get("latlng");
        String url = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + origin + "&destinations=" +
                destination + "&mode=driving&key="+Util.getApiKey();
        System.out.println("sdsds" + url);
        // The allowed-character set keeps the URL's separators, commas and percent signs, while
        // characters such as spaces are percent-escaped.
        String encoded = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        RestCallManager.GetRequest(getApplicationContext(), encoded, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parseMatrixData(response);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error removes the progress dialog but leaves currentOriginIndex unchanged, so
                // the next call requests the same leg again.
                System.out.println("ERROR : " + error);
                Util.RemoveProgressDialogue();
                Util.ping("ETA VOLLEY ER");
            }
        });
    }




    /**
     * Adds the leg's duration to eta and writes the result into the order's map. The index
     * advances even when parsing fails, so one bad response skips that order's ETA instead of
     * blocking the ones after it.
     */
    public void parseMatrixData(JSONObject response){
        // An index already past the list means no more orders are waiting for a time, so only the
        // progress dialog is removed.
        if( currentOriginIndex >= Util.items.size() ){
            Util.RemoveProgressDialogue();
            return;
        }
        try {
            // Reads rows[0].elements[0].duration.value, the travel time in seconds for the single
            // origin and destination pair.
            JSONArray rows = response.getJSONArray("rows");
            JSONObject row = rows.getJSONObject(0);
            JSONArray elements = row.getJSONArray("elements");
            JSONObject element = elements.getJSONObject(0);
            JSONObject durationJSON = element.getJSONObject("duration");
            int offset = 0;
            int durValue = durationJSON.getInt("value");
            // A non-zero leg gets a fixed three-minute offset added; a zero duration gets none.
            if( currentOriginIndex >= 0 && durValue > 0 ){
                offset = 3*60;
            }
            int duration = durValue + offset;
            System.out.println("durationValue"+duration+"offset"+offset);


            // Example: a value of 600 seconds becomes 780 with the offset, so 780,000 ms is added
            // to eta and the text reads "+13 m (ETA - " followed by the short local time.
            eta += duration * 1000;


            System.out.println("EtaValue"+eta);

            DateFormat f = DateFormat.getTimeInstance(DateFormat.SHORT);
            String formattedEta = f.format(new Date(eta));
            System.out.println("ETA"+formattedEta);
            String duration_string = "+"+getDuration(duration)+" (ETA - "+formattedEta+")";
            // The result is stored in the order's own map in Util.items under "distance" and
            // "ETA", not in this activity's fields.
            Util.items.get(currentOriginIndex).put("distance", duration_string);
            Util.items.get(currentOriginIndex).put("ETA",formattedEta);


            System.out.println("CheckVal"+Util.items.get(currentOriginIndex).get("address"));

        } catch (Exception e){
            e.printStackTrace();
        }

        currentOriginIndex++;
        // Reaching the end of the list removes the progress dialog and reports that all ETAs are
        // done.
        if( currentOriginIndex >= Util.items.size() ){
            // HIDE PROGRESS
            Log.e("completed","true");
            Util.RemoveProgressDialogue();
            Util.ping("ETA CALCULATED");
        }

    }
    /**
     * Turns seconds into "Xh Y m" text, dropping zero parts. Examples: 3780 gives 63 minutes,
     * which is "1h 3 m"; 7200 gives "2h"; anything under 60 seconds, including negatives, gives "0
     * m".
     */
    public String getDuration(int duration){
        String text = "";
        int min = duration/60;
        int hours = 0;

        // GET HOURS & MINUTES
        if( min > 0 ) {
            hours = min / 60;
            if (hours > 0) {
                min = min - hours * 60;
                text = hours + "h";
                if (min > 0) {
                    text += " ";
                }
            }

            if( min > 0 ){
                text += min+" m";
            }
        } else {
            text = "0 m";
        }
        return text;
    }

    /**
     * Checks the device settings against a high-accuracy request at 10-second intervals with a
     * 5-second fastest interval. A resolvable failure opens the system dialog, whose result
     * arrives in onActivityResult with REQUEST_CHECK_SETTINGS; if the settings already pass,
     * nothing further happens here.
     */
    public void showLocationSettings() {
        final LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        result.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
            }
        });

        result.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(ItemDetailsScreen.this,
                                REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                    }
                }
            }
        });
    }

    /**
     * Only an accepted resolution reopens the mark-as-delivered confirmation; a cancelled dialog
     * leaves the screen as it was.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == REQUEST_CHECK_SETTINGS){
            if (resultCode == RESULT_OK) {
                ShowMarkAsDeliveredAlert();
            }
        }
    }

    /**
     * Scans running services for LocationService by class name; an instance that is running but
     * not in the foreground counts as not running, so the start path sends its action again.
     */
    private boolean isLocationServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (LocationService.class.getName().equals(serviceInfo.service.getClassName())) {
                    if (serviceInfo.foreground) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Sends the start action through startService on each resume unless a foreground instance was
     * found.
     */
    private void startLocationService() {
        if (!isLocationServiceRunning()) {
            Log.e("location","start");
            Intent intent = new Intent(getApplicationContext(), LocationService.class);
            intent.setAction(Util.START_LOCATION_SERVICE);
            startService(intent);
        }
    }

    /**
     * The stop is sent as an action through startService, and LocationService acts on it; nothing
     * is sent if no foreground instance was found.
     */
    private void stopLocationService() {
        if (isLocationServiceRunning()) {
            Intent intent = new Intent(getApplicationContext(), LocationService.class);
            intent.setAction(Util.STOP_LOCATION_SERVICE);
            startService(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationService();
    }

    /**
     * Runs whenever this activity is destroyed, including system recreation, after which the new
     * instance's onResume sends the start action again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLocationService();
    }

    /**
     * Builds a send link with a fixed phone number and the URL-encoded message and restricts the
     * intent to one app package, so resolveActivity returns null and the toast shows when that app
     * is not installed.
     */
    private void sendMessage(String message) {
        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            String url = "https://api.whatsapp.com/send?phone=" + "+91 5550000000"+ "&text=" + URLEncoder.encode(message, "UTF-8");
            smsIntent.setPackage("com.whatsapp");
            smsIntent.setData(Uri.parse(url));
            if (smsIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(smsIntent);
            } else {
                Toast.makeText(this, "Please install whatsapp", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Util records the skip for itemNo, and the redraw at the same index then shows the order
     * according to Util's updated state.
     */
    private void SkipDeliveryItem() {
        Util.SkipDelivery(itemNo);
        // refresh the view
        callNextOrder(itemNo);
        Toast.makeText(this, "Delivery Skipped ", Toast.LENGTH_SHORT).show();
    }
    /**
     * Receives the reason from the support sheet, stores orderID through SetSkipItemId so that
     * DataBind keeps the skip button for this order on later redraws, and opens the prepared
     * message with order, customer, email and reason.
     */
    @Override
    public void onButtonClicked(String reason) {
        Log.e("reason",reason);
        if (bottomSheetDailog != null) bottomSheetDailog.dismiss();
        String message = "OrderId: "+orderID+" Customer Name: "+customerName+" DeliveryBoy Email: "+Util.GetDeliveryBoyEmail()+" Reason: "+reason;
        support.setVisibility(View.GONE);
        skipDelivery.setVisibility(View.VISIBLE);
        Util.SetSkipItemId(orderID);
        sendMessage(message);
    }

    /**
     * The back key always asks for confirmation instead of returning to the previous screen.
     */
    @Override
    public void onBackPressed() {
        ShowExitAlert();
    }

    private void ShowExitAlert(){
        Util.ShowAlertDialogue2(this, "No", "YES", "Exit!", "Are you sure you want to exit?", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finishAffinity closes this activity and the activities below it in the task that
                // share its affinity, so YES leaves the app's screens rather than going back.
                finishAffinity();
            }
        });
    }

}
