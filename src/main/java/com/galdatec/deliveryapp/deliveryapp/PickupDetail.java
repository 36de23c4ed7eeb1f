/*
 * Activity that shows a delivery boy's pickup for the day and walks him through collecting it from
 * the chef. About three seconds after start it fetches the chef's details through RestCallManager,
 * fills the views and meal-id chips, and switches between the detail layout and the no-pickup
 * layout. The fields chefId, chefName, chefPhone, chefLatLng and mealType, set by showData, are
 * the shared state read by calling, the map, the arrival post, location tagging and the OTP
 * screen. ARRIVED is posted only within 50 metres of chefLatLng. VERIFIED needs Util.IsArrived()
 * and a YES on the snackbar, then Util.PostVerifiedAndSendSMS, whose result comes back through the
 * VerificationListener callbacks that open ChefOtp.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Util.VerificationListener so this activity can pass itself to
 * Util.PostVerifiedAndSendSMS and receive GetVerificationSuccess or GetVerificationFailed.
 */
public class PickupDetail extends AppCompatActivity implements Util.VerificationListener {
 Toolbar toolbar_detail;
 TextView txtpickup,name_detail, address_detail, txt_call, txt_map, txt_meal,
  txt_total,  deliveryBoy_detail, totalMeals, noText;

 LinearLayout callChef, viewMap,buttons;

 /**
  * These start empty and are filled by showData. Until a fetch succeeds, the call and map actions
  * use empty values, and IsInsideArea returns false because chefLatLng has no length. chefLatLng
  * holds "latitude,longitude" text and is also overwritten by a successful tag in SetLocation.
  */
 String chefPhone = "", chefId = "", chefName = "", chefAddress="",chefLatLng="", mealType = "",versionName="";
 MaterialButton arrived_btn, verified_btn,rechefPickup;


 RelativeLayout pickupparent,noPickup;
 ScrollView scroll_detail;
 /**
  * Kept as a field because the meal chips and the snackbar action button reuse it after onCreate.
  * The light and regular faces are only needed locally.
  */
 Typeface bold;
 ChipGroup chipGrp;
 Button tagChefLocation;


 /**
  * The last fix passed to SetLocation, kept so the retry in SetLocationFailed resends the same
  * coordinates without asking for a new fix.
  */
 Location chefLocation =null;
 private FusedLocationProviderClient fusedLocationClient;
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_pickup_detail);
  bold = Typeface.createFromAsset(getAssets(), "DINNEXTLTPRO-BOLD.OTF");
  Typeface light = Typeface.createFromAsset(getAssets(), "DINNEXTLTPRO-LIGHT.OTF");
  Typeface regular = Typeface.createFromAsset(getAssets(), "DINNEXTLTPRO-REGULAR.OTF");
  toolbar_detail = findViewById(R.id.toolbar_detail);
  setSupportActionBar(toolbar_detail);
  totalMeals = findViewById(R.id.totalMeals);
  callChef = findViewById(R.id.callChef);
  viewMap = findViewById(R.id.viewMap);
  deliveryBoy_detail = findViewById(R.id.deliveryBoy_detail);
  txtpickup = findViewById(R.id.txtpickup);
  name_detail = findViewById(R.id.name_detail);
  address_detail = findViewById(R.id.address_detail);
  txt_call = findViewById(R.id.txt_call);
  txt_map = findViewById(R.id.txt_map);
  txt_meal = findViewById(R.id.txt_meal);
  txt_total = findViewById(R.id.txt_total);
  arrived_btn = findViewById(R.id.arrived_btn);
  verified_btn = findViewById(R.id.verified_btn);
  noText=findViewById(R.id.noText);
  rechefPickup=findViewById(R.id.rechefPickup);
  noPickup=findViewById(R.id.noPickup);
  buttons=findViewById(R.id.buttons);
  scroll_detail=findViewById(R.id.scroll_detail);
  chipGrp=findViewById(R.id.chipGrp);
  pickupparent=findViewById(R.id.pickupparent);
  tagChefLocation=findViewById(R.id.tagChefLocation);

  verified_btn.setTypeface(bold);
  arrived_btn.setTypeface(bold);
  deliveryBoy_detail.setTypeface(bold);
  txtpickup.setTypeface(bold);
  name_detail.setTypeface(bold);
  address_detail.setTypeface(light);
  txt_call.setTypeface(bold);
  txt_map.setTypeface(bold);
  txt_meal.setTypeface(bold);
  txt_total.setTypeface(bold);
  totalMeals.setTypeface(bold);
  noText.setTypeface(regular);
  rechefPickup.setTypeface(bold);
  tagChefLocation.setTypeface(bold);

  // Util receives this context and initialises its preferences before GetDeliveryBoyEmail is read
  // on the next line.
  Util.ChangeStatusBarColor(this);
  Util.SetContext(this);
  Util.InitSharedPreferences(this);
  deliveryBoy_detail.setText(Util.GetDeliveryBoyEmail());

  // This dialog stays up until the delayed runnable below removes it.
  Util.ShowProgressDialogue(PickupDetail.this, "Fetching Location");
  Util.startLocationService(PickupDetail.this);
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

  try
  {
   // A NameNotFoundException is only printed, and in that case the version is not posted.
   versionName = PickupDetail.this.getPackageManager().getPackageInfo(PickupDetail.this.getPackageName(), 0).versionName;
   System.out.println("VersionName:" + versionName);
   Postversion(versionName);
  }
  catch (PackageManager.NameNotFoundException e) {
   e.printStackTrace();
  }


  // The pickup is fetched 3000 ms after the location service is started, while "Fetching Location"
  // is shown. That dialog is removed first so getData can show its own; a screen destroyed
  // meanwhile fetches nothing.
  new Handler().postDelayed(new Runnable() {
   @Override
   public void run() {
    if (isDestroyed()) return;
    Util.RemoveProgressDialogue();
    getData();
   }
  }, 3000);

  arrived_btn.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    // Arrival is accepted only within 50 metres of the chef. Before showData has set chefLatLng,
    // this falls to the snackbar branch.
    if (PickupDetail.this.IsInsideArea()) {
     PostArrived();
    }
    else
    {
     ShowCustomSnackBar("Please make sure you have reached the chef's location");
    }

   }
  });

  callChef.setOnClickListener(new View.OnClickListener()
  {
   @Override
   public void onClick(View v) {
    CallChef();
   }
  });

  viewMap.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    ShowMap();
   }
  });

  rechefPickup.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    getData();
   }
  });


  verified_btn.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    // Confirmation is only offered after arrival has been recorded. The snackbar's YES action
    // starts the OTP request.
    if (Util.IsArrived())
    {
     ShowCustomSnackBarWithAction("Are you sure?");
    }
    else {
    ShowCustomSnackBar("Please mark 'ARRIVED' ");
    }
   }
  });

  tagChefLocation.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    ShowTagLocation();
   }
  });

 }

 @Override
 protected void onResume() {
  super.onResume();
  // onResume also runs right after onCreate, so on first launch the location service is started
  // from both places. It is started again each time the screen returns to the foreground.
  Util.startLocationService(PickupDetail.this);
    }

    private void ShowTagLocation()
 {
     // The negative button has no listener, so "No" just closes the dialog. Only "YES" goes on to
     // the permission check and the fix.
     Util.ShowAlertDialogue2(this, "No", "YES", "Confirmation!", "Do you want to tag this location for "+chefName+"?", null, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
             Util.ping("TAG LOCATION CHEF");
             checkPermissionAndCallLocation();

         }
     });
   }

    /**
     * If the permission is missing, the flow continues from onRequestPermissionsResult with
     * REQUEST_LOCATION. Otherwise it reads the last fix at once.
     */
    public void checkPermissionAndCallLocation() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Util.REQUEST_LOCATION);
        }
        else {

            lastKnownLocation();
        }

    }

    public void lastKnownLocation() {
        // The permission is checked again because this is also reached from the retry dialog.
        // Without the grant it returns before any progress dialog is shown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Util.ShowProgressDialogue(PickupDetail.this, "Tagging current location to the address...");
        // The listener is registered with the activity, so it is scoped to it. Only success is
        // handled here, and a null fix goes to the retry dialog.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(PickupDetail.this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            Log.e("taglocation", "yes");
                            Log.e("lo","loc"+ location.getLatitude()+", "+location.getLongitude());
                            SetLocation(location);
                        }
                        else
                        {
                            Log.e("taglocation", "no");
                            GetLocationFailed();
                        }
                    }
                });
    }

    public void GetLocationFailed()
    {
        Util.RemoveProgressDialogue();
        // RETRY calls lastKnownLocation again, which shows its own progress dialog. OK just closes
        // the alert.
        Util.ShowAlertDialogue2(this, "OK", "RETRY", "Failed!", "Oops! Failed to get a good location fix. Please try again from a more open area.", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lastKnownLocation();
            }
        });
    }

    private void SetLocation(Location location) {
        this.chefLocation =location;
     // Chef id, latitude and longitude become path segments. For example, chef "12" at 12.97,
     // 77.59 gives ".../updatechefaddress/12/12.97/77.59".
     String url = Util.GetServerURL() + "updatechefaddress/"+chefId+"/"+location.getLatitude()+"/"+location.getLongitude();
     Log.e("tag_url", url);
     RestCallManager.GetRequest(getApplicationContext(), url, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
       try {
        Log.e("out-tag",response.toString());
        String status = response.getString("status");
        if (status.equalsIgnoreCase("OK")){
         // The server's stored "lat_lng" replaces chefLatLng, so later IsInsideArea checks and
         // ShowMap use the newly tagged position.
         chefLatLng= response.getString("lat_lng");
         SetLocationSuccess();
        } else {
         SetLocationFailed();
        }
       } catch (JSONException e) {
        // A reply without "status" or "lat_lng" is treated like a failed request and offers a
        // retry.
        e.printStackTrace();
        SetLocationFailed();
       }
      }
     }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
       SetLocationFailed();
      }
     });
    }

    public void SetLocationSuccess()
    {
        // Clears the "Tagging current location" dialog before showing the result.
        Util.RemoveProgressDialogue();
        Util.ShowAlertDialogue1(this,"Success!", "Successfully tagged address of "+chefName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    public void SetLocationFailed()
    {
        Util.RemoveProgressDialogue();
        Util.ShowAlertDialogue2(this, "OK", "RETRY", "Failed!", "Oops! Failed to tag location. Try again?", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resends the stored fix rather than asking for a new one, so the retry tags the
                // same coordinates.
                SetLocation(chefLocation);
            }
        });
    }

    private void CallChef() {

  // The number is used as stored by showData. Before a fetch it is empty, giving just "tel:".
  String uri = "tel:" + chefPhone ;
  Intent intent = new Intent(Intent.ACTION_CALL);
  intent.setData(Uri.parse(uri));
  // ACTION_CALL needs CALL_PHONE. Without it the permission is requested with
  // REQUEST_PHONE_CALL, and onRequestPermissionsResult calls CallChef again once it is granted.
  if (ActivityCompat.checkSelfPermission(PickupDetail.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
   ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, Util.REQUEST_PHONE_CALL);
  }
   else
  {
   PickupDetail.this.startActivity(intent);

  }


 }

 /**
  * Only the first result is inspected. A denial, or an empty result from a cancelled request,
  * leaves the call or tagging undone with no message.
  */
 @Override
 public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults)
 {
  // A grant resumes the action that asked for it: REQUEST_PHONE_CALL places the call again, and
  // REQUEST_LOCATION goes on tagging.
  if (grantResults.length > 0 && grantResults[0] ==
   PackageManager.PERMISSION_GRANTED) {

   if (requestCode == Util.REQUEST_PHONE_CALL)
   {
    CallChef();
   }
   else if (requestCode == Util.REQUEST_LOCATION)
   {
    lastKnownLocation();
   }

  }
 }

 public void getData() {
  // Both the success and error paths remove this dialog before going on. The refresh button can
  // start this again at any time.
  Util.ShowProgressDialogue(this, "Fetching Pickup");
  // Path is the delivery boy's email followed by the value of Util.GetDate(), both as path
  // segments.
  String url = Util.GetServerURL() + "getpickupchefdetails/" + Util.GetDeliveryBoyEmail() + "/" + Util.GetDate();
  RestCallManager.GetRequest(getApplicationContext(), url, new Response.Listener<JSONObject>() {
   @Override
   public void onResponse(JSONObject response) {
    // Prints the whole response to standard output before it is parsed.
    System.out.println(response);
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
  * Any status other than "ok", in any case, shows the no-pickup layout. A missing key throws
  * JSONException, which is only printed. Chef fields assigned before that key keep their new
  * values, and the views are left as they were.
  */
 public void showData(JSONObject jsonObject) {
  try {
   String status = jsonObject.getString("status");

   if (status.equalsIgnoreCase("ok")) {
     JSONObject data = jsonObject.getJSONObject("data");

    chefId = data.getString("id_chef");
    chefName = data.getString("name");
    chefPhone = data.getString("mob_no");
    chefAddress = data.getString("address");
    chefLatLng = data.getString("lat_long");
    mealType = data.getString("meal_type");

    // Each element of "meal_ids" is an object with a "meal_id". For example, three entries give
    // three chips and totalMeals shows "3".
    int mealIdCount =data.getJSONArray("meal_ids").length();

    if (mealIdCount>0){
     for (int i=0 ; i<mealIdCount ; i++) {

      // Using get(...).toString() lets numeric and text ids both be shown as chip labels.
      String mealId = data.getJSONArray("meal_ids").getJSONObject(i).get("meal_id").toString();
      Chip chip= new Chip(this);
      chip.setText(mealId);
      chip.setTextColor(getResources().getColor(R.color.idcolor));
      chip.setChipBackgroundColorResource(R.color.chipc);
      chip.setTypeface(bold);
      chipGrp.addView(chip);
     }
    }

    // On success the detail scroll, the action buttons and the tag button are shown and the
    // no-pickup panel is hidden. The else branch below does the reverse.
    noPickup.setVisibility(View.GONE);
    scroll_detail.setVisibility(View.VISIBLE);
    buttons.setVisibility(View.VISIBLE);
    tagChefLocation.setVisibility(View.VISIBLE);

    name_detail.setText(chefName);
    address_detail.setText(chefAddress);
    totalMeals.setText(""+mealIdCount);


    // When the arrival is already recorded, the ARRIVED button is greyed and disabled in the same
    // way PostArrived does after a successful post.
    if (Util.IsArrived()){
     Log.e("btn", "true");
     arrived_btn.setBackgroundTintList(ContextCompat.getColorStateList(
      getApplicationContext(), R.color.grey));
     arrived_btn.setStrokeColor(ContextCompat.getColorStateList(
      getApplicationContext(), R.color.grey));
     arrived_btn.setTextColor(getResources().getColor(R.color.lightgrey));
     arrived_btn.setEnabled(false);
    }
    else
    {
     Log.e("btn", "false");
    }

   }
   else
   {
    noPickup.setVisibility(View.VISIBLE);
    scroll_detail.setVisibility(View.GONE);
    buttons.setVisibility(View.GONE);
    tagChefLocation.setVisibility(View.GONE);
   }
  } catch (JSONException e) {
   e.printStackTrace();
  }
 }

 private void ShowDataFetchErrorAlert() {
  // The dialog can't be cancelled, so the user must choose. RETRY fetches again, and BACK closes
  // this screen.
  Util.ShowAlertDialogueNotCancel2(this, "RETRY", "BACK", "Error!", "Error Getting Data", new DialogInterface.OnClickListener() {
   @Override
   public void onClick(DialogInterface dialog, int which) {
    getData();
   }
  }, new DialogInterface.OnClickListener() {
   @Override
   public void onClick(DialogInterface dialog, int which) {
    PickupDetail.this.finish();
   }
  });
 }

 private void ShowMap() {
  // The destination is the "lat,long" text exactly as stored in chefLatLng. The URL is opened by
  // whatever app handles ACTION_VIEW for it.
  String uri="http://maps.google.com/maps?daddr=" + chefLatLng ;
  startActivity(new Intent(android.content.Intent.ACTION_VIEW,
    Uri.parse(uri)));
 }

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  getMenuInflater().inflate(R.menu.options,menu);
  // Inflates R.menu.options. The menu's two items are handled in onOptionsItemSelected.
  return super.onCreateOptionsMenu(menu);

 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item) {

  final int id =item.getItemId();
  // item1 opens LogView and item2 opens Availability. Returning true marks the selection as
  // handled, and other ids go to the superclass.
  if (id==R.id.item1)
  {
   Intent intent = new Intent(this, LogView.class);
   startActivity(intent);
   return true;
  }
  if (id==R.id.item2)
  {
   Intent intent = new Intent(this, Availability.class);
   startActivity(intent);
   return true;
  }

  return super.onOptionsItemSelected(item);
 }


 public void PostArrived(){

  // Sent as form fields: the email as delivery_boy_id, the current position from
  // Util.getNewLocation() as text, and the chef and meal type from showData.
  Map<String, String> map = new HashMap<>();
  map.put("delivery_boy_id", Util.GetDeliveryBoyEmail());
  map.put("lat", ""+Util.getNewLocation().getLatitude());
  map.put("lng",""+ Util.getNewLocation().getLongitude());
  map.put("id_chef",chefId);
  map.put("meal_type",mealType);
  map.put("status","0");
  RestCallManager.PostRequest(this,Util.GetServerURL()+"delboyarriveddetails", map, new Response.Listener<JSONObject>() {
   @Override
   public void onResponse(JSONObject response) {
    try {
      Log.e("arrived","u"+ response.toString());
      String status = response.getString("status");
      if (status.equalsIgnoreCase("OK"))
      {
       // On "OK" the fetch time and arrival are recorded in Util. The button is then greyed and
       // disabled so arrival can't be posted again from this screen.
       Util.SetLastDataFetchTime();
       Util.PickupArrived();
       ShowCustomGreenSnackBar("Marked as Arrived Successfully");
       arrived_btn.setBackgroundTintList(ContextCompat.getColorStateList(
        getApplicationContext(), R.color.grey));
       arrived_btn.setStrokeColor(ContextCompat.getColorStateList(
        getApplicationContext(), R.color.grey));
       arrived_btn.setTextColor(getResources().getColor(R.color.lightgrey));
       arrived_btn.setEnabled(false);
       Util.ping("ARRIVED BTN OK");

      }
      else
      {
       // A non-OK status and a malformed reply give the same "try again" snackbar. The network
       // error path also appends the Volley error text.
       Util.ping("ARRIVED KO");
         ShowCustomSnackBar("Please try again..");
      }
    } catch (JSONException e) {
     ShowCustomSnackBar("Please try again..");
     e.printStackTrace();
    }

   }
  }, new Response.ErrorListener() {
   @Override
   public void onErrorResponse(VolleyError error) {
    ShowCustomSnackBar("Please try again.." +error.toString());
    Util.ping("ARRIVED VOLLEY");
   }
  });

 }


 public void GotoNextScreen() {

  // The OTP screen receives the meal type and chef id as extras. finish() removes this screen so
  // Back does not return to it.
  Intent myIntent = new Intent(PickupDetail.this, ChefOtp.class);
  myIntent.putExtra("mealType",mealType);
  myIntent.putExtra("chefId",chefId);
  startActivity(myIntent);
  finish();
 }

 @Override
 public void GetVerificationSuccess(JSONObject jsonObject) {
  Util.ping("OTP SENT");
  Util.RemoveProgressDialogue();
  GotoNextScreen();
 }

 @Override
 public void GetVerificationFailed() {

  // Clears the progress dialog and leaves the user here, where VERIFIED can be pressed again.
  Util.ping("OTP FAILED");
  Util.RemoveProgressDialogue();
  ShowCustomSnackBar("Failed. Please try again..");
 }

 public void ShowCustomSnackBar(String msg)
 {

  // Anchored on pickupparent. The regular font is loaded from assets on each call, and the text is
  // white on bg_snackbar.
  Snackbar snackbar = Snackbar.make(pickupparent,msg, Snackbar.LENGTH_LONG );
  View v = snackbar.getView();
  TextView tv = v.findViewById(R.id.snackbar_text);
  tv.setTypeface(Typeface.createFromAsset(getAssets(),"DINNEXTLTPRO-REGULAR.OTF"));
  tv.setTextColor(ContextCompat.getColor(PickupDetail.this, R.color.white));
  // setTextAlignment is used only on API 23 and above. Older versions centre the text with gravity
  // instead.
  if (Build.VERSION.SDK_INT >= 23) {
   tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
  } else {
   tv.setGravity(Gravity.CENTER_HORIZONTAL);
  }
  snackbar.getView().setBackground(ContextCompat.getDrawable(PickupDetail.this,R.drawable.bg_snackbar));
  // setMinimumHeight takes pixels, so this is 50 px, not 50 dp.
  snackbar.getView().setMinimumHeight(50);
  snackbar.show();
 }


 public void ShowCustomSnackBarWithAction(String msg)
 {

  // Unlike the other snackbars, this one does not centre its text. It lasts LENGTH_LONG, so YES
  // must be tapped before it disappears.
  Snackbar snackbar = Snackbar.make(pickupparent,msg, Snackbar.LENGTH_LONG );
  View v =snackbar.getView();
  TextView tv = v.findViewById(R.id.snackbar_text);
  Button btn = v.findViewById(R.id.snackbar_action);
  tv.setTypeface(Typeface.createFromAsset(getAssets(),"DINNEXTLTPRO-REGULAR.OTF"));
  btn.setTypeface(bold);
  tv.setTextColor(ContextCompat.getColor(PickupDetail.this, R.color.white));
  snackbar.getView().setBackground(ContextCompat.getDrawable(PickupDetail.this,R.drawable.bg_snackbar));
  snackbar.getView().setMinimumHeight(50);
  snackbar.setAction("YES", new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    Log.e("clicked", "yes");
   // The dialog is removed by GetVerificationSuccess or GetVerificationFailed when Util reports
   // back through this listener.
   Util.ShowProgressDialogue(PickupDetail.this, "Sending Chef OTP");
   Util.PostVerifiedAndSendSMS(chefId, mealType, PickupDetail.this, PickupDetail.this);
   }
  });
  snackbar.setActionTextColor(ContextCompat.getColor(PickupDetail.this, R.color.white));
  snackbar.show();
 }


 /**
  * Same as ShowCustomSnackBar except for the green_snack_bg background. It is used to confirm a
  * successful arrival.
  */
 public void ShowCustomGreenSnackBar(String msg)
 {

  Snackbar snackbar = Snackbar.make(pickupparent,msg, Snackbar.LENGTH_LONG );
  View v = snackbar.getView();
  TextView tv = v.findViewById(R.id.snackbar_text);
  tv.setTypeface(Typeface.createFromAsset(getAssets(),"DINNEXTLTPRO-REGULAR.OTF"));
  tv.setTextColor(ContextCompat.getColor(PickupDetail.this, R.color.white));
  if (Build.VERSION.SDK_INT >= 23) {
   tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
  } else {
   tv.setGravity(Gravity.CENTER_HORIZONTAL);
  }
  snackbar.getView().setBackground(ContextCompat.getDrawable(PickupDetail.this,R.drawable.green_snack_bg));
  snackbar.getView().setMinimumHeight(50);
  snackbar.show();
 }

 // True when the current location is within 50 metres of the chef's tagged location
 public boolean IsInsideArea()
 {
  try
  {
   // With an empty chefLatLng the method skips to the final return false.
   if (chefLatLng.length() > 0)
   {
    // Splitting "12.9716,77.5946" on the comma gives "12.9716" and "77.5946". A value with fewer
    // than two parts, or with non-numeric parts, throws inside the try and gives false.
    List<String> latLng = Arrays.asList(chefLatLng.split(","));
    Log.e("fi", latLng.get(0));
    Log.e("sec", latLng.get(1));

    Double chefLatitude = Double.valueOf(latLng.get(0));
    Double chefLongitude = Double.valueOf(latLng.get(1));

    float[] results = new float[1];
    // distanceBetween writes the distance in metres into results[0]. The current position comes
    // from Util.getNewLocation(), read twice.
    Location.distanceBetween(Util.getNewLocation().getLatitude(), Util.getNewLocation().getLongitude(), chefLatitude, chefLongitude, results);
    float distance = results[0];
    Log.e("distance1", String.valueOf(distance));

    // The comparison is strict, so a distance of exactly 50.0 metres counts as outside.
    if (distance < 50)
    {
     Log.e("inside",  "true");
     return true;
    }
    else
    {
     Log.e("inside", "false");
     return false;
    }

   }
  } catch(Exception error) {
   // Any exception is printed and ends in false, including a NullPointerException if
   // Util.getNewLocation() returns null.
   error.printStackTrace();
  }

  return false;
 }

 public void Postversion(String code) {
  String url_version;
  String id = Util.GetDeliveryBoyEmail();
  Date currentTime = Calendar.getInstance().getTime();
  // Today's date is formatted as year-month-day with the device's default time zone and locale.
  SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd");
  String date = dateFormat.format (currentTime);
  System.out.println ("Current time => " + date);

  if (Util.token.length() >0)
  {
   // Each value is followed by its field name as path segments: id, "delivery_boy_id", version,
   // "app_version", date, "date", token, "token".
   url_version = Util.GetServerURL() + "setappversion_v2/"+id+"/delivery_boy_id/"+code+"/app_version/"+ date + "/date/"+ Util.token + "/token";
  }
  else
  {
   // With an empty token, string concatenation puts the text "null" in the token segment.
   url_version = Util.GetServerURL() + "setappversion_v2/"+id+"/delivery_boy_id/"+code+"/app_version/"+ date + "/date/"+ null + "/token";
  }

  // Built directly as a JsonObjectRequest rather than through RestCallManager.GetRequest. The
  // reply is only logged, so its content has no effect on the screen.
  JsonObjectRequest postrequest = new JsonObjectRequest(Request.Method.GET, url_version, null,  new Response.Listener<JSONObject>()
  {

   @Override
   public void onResponse(JSONObject response)
   {
    Log.i("test",response.toString());

    try{
     if (response.getString("status").equalsIgnoreCase("OK"))

     {
      Log.i("POST_VERSION",String.valueOf(response));
     }

    }
    catch (JSONException e) {
     e.printStackTrace();
    } catch (NullPointerException e) {
     e.printStackTrace();
    }
   }
  },
   new Response.ErrorListener() {

    @Override
    public void onErrorResponse(VolleyError error) {
     error.printStackTrace();
    }
   });
 // Added to the app's shared Volley queue, so the reply is delivered on the main thread like the
 // other requests.
 RestCallManager.queue(this).add(postrequest);
 }


}
