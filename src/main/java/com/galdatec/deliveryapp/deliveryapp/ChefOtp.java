/*
 * Screen where a delivery user enters the 4-digit OTP for a chef pickup; the chef and meal come
 * from the chefId and mealType extras of the starting intent. The Continue button and the
 * keyboard's Done action both go through CheckAndCallMethod. That method posts the PIN, chef and
 * meal to the server's delboyarriveddetails endpoint. An OK status shows a success dialog that
 * opens the order list after 3 seconds and closes this screen. Resend asks
 * Util.PostVerifiedAndSendSMS for a new code, and the result comes back through the
 * Util.VerificationListener callbacks, while a 60 second countdown keeps resend disabled after the
 * screen opens and after each successful resend.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.galdatec.deliveryapp.deliveryapp.pinview.PinView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ChefOtp extends AppCompatActivity implements Util.VerificationListener {
    Toolbar toolbar_otp;
    TextView deliveryBoy_otp;
    PinView pinview;
    TextView otpResend;
    MaterialButton continuebtn;
    Typeface regular, bold;
    TextView txt_otp, txtresend, txt_timer;
    RelativeLayout parent_otp;
    /**
     * Empty until onCreate reads the extras; getStringExtra returns null when an extra is absent,
     * so either field can become null and is then passed unchanged into the verify and resend
     * requests.
     */
    String chefId = "";
    String mealType = "";
    /**
     * Latest countdown started by setOtpTimer, kept so onDestroy can stop it before it updates
     * views of a destroyed screen.
     */
    CountDownTimer otpTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chef_otp);
        toolbar_otp = findViewById(R.id.toolbar_otp);
        deliveryBoy_otp = findViewById(R.id.deliveryBoy_otp);
        pinview = findViewById(R.id.pinview);
        otpResend = findViewById(R.id.otpResend);
        continuebtn = findViewById(R.id.continuebtn);
        txt_otp = findViewById(R.id.txt_otp);
        txtresend = findViewById(R.id.txtresend);
        parent_otp = findViewById(R.id.parent_otp);
        txt_timer = findViewById(R.id.txt_timer);

        setSupportActionBar(toolbar_otp);
        Util.ChangeStatusBarColor(ChefOtp.this);

        bold = Typeface.createFromAsset(getAssets(), "DINNEXTLTPRO-BOLD.OTF");
        regular = Typeface.createFromAsset(getAssets(), "DINNEXTLTPRO-REGULAR.OTF");
        deliveryBoy_otp.setTypeface(bold);
        txtresend.setTypeface(regular);
        txt_otp.setTypeface(bold);
        continuebtn.setTypeface(bold);
        otpResend.setTypeface(bold);

        // Util is set up with this screen before the Util getters used below and in the request
        // methods.
        Util.SetContext(this);
        Util.InitSharedPreferences(this);

        deliveryBoy_otp.setText(Util.GetDeliveryBoyEmail());

        Intent intent = getIntent();
        chefId = intent.getStringExtra("chefId");
        mealType = intent.getStringExtra("mealType");

        // Resend starts disabled for the first 60 seconds the screen is open, not only after a
        // resend.
        setOtpTimer();

        continuebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckAndCallMethod();
            }
        });

        pinview.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits; returning false for any other action leaves it to
                // default handling, and the keyboard is hidden before the request starts.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    CheckAndCallMethod();
                    return true;
                }
                return false;
            }
        });

        otpResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.ping("RESEND OTP CLICK");
                // The old PIN is cleared before a new code is requested, so an entry typed for the
                // previous code is not submitted against the new one; requireNonNull throws if the
                // PinView has no text object.
                Objects.requireNonNull(pinview.getText()).clear();
                Util.ShowProgressDialogue(ChefOtp.this, "Sending Chef OTP");
                // This screen is passed both as context and as the VerificationListener, and both
                // of its callbacks remove the progress dialog shown just above.
                Util.PostVerifiedAndSendSMS(chefId, mealType, ChefOtp.this, ChefOtp.this);
            }
        });
    }

    /**
     * Locks resend for 60000 ms and shows whole seconds left each 1000 ms tick. Integer division
     * truncates, so 59500 ms shows "(59)". Each call starts its own timer; the latest is cancelled
     * when the screen is destroyed.
     */
    private void setOtpTimer(){
        otpResend.setEnabled(false);
        otpResend.setTextColor(ContextCompat.getColor(ChefOtp.this, R.color.grey));
        txt_timer.setVisibility(View.VISIBLE);
        otpTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                txt_timer.setText("(" + millisUntilFinished/1000 + ")");
            }

            @Override
            public void onFinish() {
                otpResend.setEnabled(true);
                otpResend.setTextColor(ContextCompat.getColor(ChefOtp.this, R.color.new_green));
                txt_timer.setVisibility(View.GONE);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        if (otpTimer != null) otpTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // item1 opens LogView and item2 opens Availability on top of this screen, which stays open
        // underneath; returning true marks the tap as handled.
        if (id == R.id.item1) {
            startActivity(new Intent(this, LogView.class));
            return true;
        }
        else if (id == R.id.item2) {
            startActivity(new Intent(this, Availability.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Length is the only local check: "1234" is sent to the server, while "12" or an empty field
     * shows the snackbar and makes no request.
     */
    public void CheckAndCallMethod(){
        String pin = pinview.getText().toString();
        if(pin.length() == 4){
            PostOTPVerification(pin);
        }
        else
            ShowCustomSnackBar("Please enter 4 digit OTP");
    }

    /**
     * Shows a non-cancelable dialog after a verified OTP, and a Handler on the calling thread
     * dismisses it after 3000 ms and then opens the order list; navigation only happens if the
     * dialog is still showing at that moment.
     */
    public void showSuccessDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_success);
        dialog.setCancelable(false);
        // A transparent window background means only the custom_success layout's own drawing shows
        // around the content.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView txt_success = dialog.findViewById(R.id.txt_success);
        TextView txt_start = dialog.findViewById(R.id.txt_start);
        txt_success.setTypeface(bold);
        txt_start.setTypeface(regular);
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                    GotoOrderScreen();
                }
            }
        },3000);    }

    @Override
    public void GetVerificationSuccess(JSONObject value) {
        Util.RemoveProgressDialogue();
        ShowCustomSnackBar("OTP sent Success");
        setOtpTimer();
        Util.ping("RESEND OTP SUCCESS");
    }

    @Override
    public void GetVerificationFailed() {
        Util.RemoveProgressDialogue();
        ShowCustomSnackBar("OTP sent Failed, Try again");
        Util.ping("RESEND OTP FAILED");
    }

    /**
     * Shows a progress dialog that every branch of the response and error listeners removes. The
     * form carries delivery_boy_id filled from GetDeliveryBoyEmail, the chef and meal from the
     * intent, a fixed status of "2" and the entered OTP.
     */
    public void PostOTPVerification(String value){
        Util.ShowProgressDialogue(this, "OTP Verifying");
        Map<String, String> postData = new HashMap<>();
        postData.put("delivery_boy_id", Util.GetDeliveryBoyEmail());
        postData.put("id_chef", chefId);
        postData.put("meal_type", mealType);
        postData.put("status", "2");
        postData.put("otp", value);
        RestCallManager.PostRequest(this, Util.GetServerURL() + "delboyarriveddetails", postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.e("otp verify", "u" + response.toString());
                    // Only a status equal to OK, ignoring case, counts as verified; any other
                    // value is treated as an invalid OTP, and a response with no status string
                    // falls into the JSONException branch.
                    if(response.getString("status").equalsIgnoreCase("OK")) {
                        Util.ping("OTP Verified");
                        // PickupOTPVerified runs before the dialog is shown, so it does not depend
                        // on the dialog's delayed navigation running.
                        Util.PickupOTPVerified();
                        Util.RemoveProgressDialogue();
                        showSuccessDialog();
                    }
                    else {
                        Util.ping("OTP KO");
                        Util.RemoveProgressDialogue();
                        ShowCustomSnackBar("Invalid OTP");
                    }
                } catch (JSONException e) {
                    Util.ping("OTP EXc");
                    Util.RemoveProgressDialogue();
                    ShowCustomSnackBar("Failed, Try again");
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure; the error text is appended both to the ping and to the
                // message the user sees.
                Util.ping("OTP FAIL"+error.toString());
                Util.RemoveProgressDialogue();
                ShowCustomSnackBar("Failed, Try again"+error.toString());

            }
        });
    }

    /**
     * finish removes this screen from the back stack, so pressing Back on the order list does not
     * return to OTP entry.
     */
    public void GotoOrderScreen(){
        Intent intent = new Intent(this, OrderListScreen.class);
        startActivity(intent);
        finish();
    }

    /**
     * Short snackbar anchored to parent_otp and restyled on every call. The regular font is loaded
     * again from assets and the text is white and centred, by text alignment on Marshmallow and
     * later or by gravity before that, with bg_snackbar as the background.
     */
    public void ShowCustomSnackBar(String value){
        Snackbar snackbar = Snackbar.make(parent_otp, value, Snackbar.LENGTH_SHORT);
        View snackBarView = snackbar.getView();
        TextView tv = snackBarView.findViewById(R.id.snackbar_text);
        tv.setTypeface(Typeface.createFromAsset(getAssets(), "DINNEXTLTPRO-REGULAR.OTF"));
        tv.setTextColor(ContextCompat.getColor(ChefOtp.this, R.color.white));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            tv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        else
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        snackBarView.setBackground(ContextCompat.getDrawable(ChefOtp.this, R.drawable.bg_snackbar));
        // View.setMinimumHeight takes pixels, so 50 is not scaled for screen density.
        snackBarView.setMinimumHeight(50);
        snackbar.show();
    }
}
