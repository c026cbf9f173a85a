/*
 * Registration screen that links this device to a mobile number. On start it reads the saved push
 * token and a first-login flag from AccountPreference; if both show a finished registration it
 * stores the device id and goes straight to MainActivity, otherwise it fetches a Firebase token
 * and waits for the user. Login builds a GET request carrying the device id, the token, the
 * encoded number and type MALL, and SendID runs it off the main thread. A reply containing True
 * sets firstlogin to False and opens MainActivity, so later launches skip this screen.
 */
package com.evmelor.smartmall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

public class LoginActivity extends Activity {


    EditText etmobile;
    Button btnlogin;
    String mobileno;
    /**
     * Request prefix ending in device_id=, so the device id must be appended first, as Login does,
     * with the other parameters after it.
     */
    public String sendid = "http://merchantapps.example/merchant_get_device.php?device_id=";
    private String InstanceID;
    private String android_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Runs before the branch below, which reads InstanceID from preferences again and so
        // replaces whatever this call left in the field.
        registerFCM();
        etmobile = findViewById(R.id.etmobile);
        btnlogin = findViewById(R.id.btnlogin);
        InstanceID = AccountPreference.readString(LoginActivity.this, "InstanceID", null);
        String firstlogin = AccountPreference.readString(LoginActivity.this, "firstlogin", null);
        Log.d("First Login", "First Login " + firstlogin);

        // Skips registration only when a saved token exists and firstlogin is exactly False, the
        // value SendID writes after a successful reply; a fresh install has null for both and
        // takes the else branch.
        if (InstanceID != null && InstanceID != "" && firstlogin != null && firstlogin.equals("False")) {


                AccountPreference.writeString(LoginActivity.this, "InstanceID", InstanceID);

                android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                AccountPreference.writeString(LoginActivity.this, "device_id", android_id);

                Intent login = new Intent();
                login.setClass(this, MainActivity.class);
                startActivity(login);
                finish();

                Log.d("android_id= ", android_id);
                Log.d("InstanceID 2", "InstanceID : " + InstanceID);

        } else {

            // getToken can return null while Firebase is still generating a token, and the result,
            // null included, is what gets passed to writeString.
            InstanceID = FirebaseInstanceId.getInstance().getToken();

            AccountPreference.writeString(LoginActivity.this, "InstanceID", InstanceID);

            // Sets the android_id field that Login later puts in the request, so Login relies on
            // onCreate having run this branch first.
            android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            AccountPreference.writeString(LoginActivity.this, "device_id", android_id);
            Log.d("InstanceID 3", "InstanceID : " + InstanceID);

        }
    }

    /**
     * Loads the saved token into InstanceID, fetching one from Firebase when none is saved; a
     * freshly fetched token is not written to preferences here.
     */
    private void registerFCM(){

        InstanceID = AccountPreference.readString(LoginActivity.this, "InstanceID", null);
        Log.i("InstanceID 1", "InstanceID : " + InstanceID);
        if(InstanceID == null){
            InstanceID = FirebaseInstanceId.getInstance().getToken();

        } else{
            AccountPreference.writeString(LoginActivity.this, "InstanceID", InstanceID);
        }
    }

    public void Login(View v) {

        // Compares against the login button so clicks from any other view wired to this handler
        // are ignored.
        if (v == findViewById(R.id.btnlogin)) {

            mobileno = etmobile.getText().toString();
            // An empty entry goes to the else branch and shows an alert instead of sending a
            // request.
            if (!mobileno.equals("") && mobileno != null) {
                // The token is fetched again at submit time, so a token that became available
                // after onCreate is the one sent.
                InstanceID = FirebaseInstanceId.getInstance().getToken();
                AccountPreference.writeString(LoginActivity.this, "number", mobileno);

                //send device id, push token and mobile number to register
                Log.e("Printdata", "--->" + InstanceID + "------>" + android_id);
                // Only the number is encoded: device id abc, token T and number 12 34 give
                // ...device_id=abc&reg_id=T&mobile_no=12%2034&type=MALL.
                new SendID().execute(sendid + android_id + "&reg_id=" + InstanceID + "&mobile_no=" + Uri.encode(mobileno) + "&type=MALL");

            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                alertDialog.setTitle("Register");
                alertDialog.setMessage("Please enter your mobile number to register!");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

                alertDialog.show();
            }
        }
    }


    /**
     * Sends the registration request on a background thread and handles the reply on the main
     * thread, where starting an activity or showing a dialog is allowed.
     */
    private class SendID extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return ParseHelper.GET(urls[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Any reply containing True counts as success, so both True and a longer text with
            // True inside it pass; anything else shows the retry alert.
            if(result.contains("True")){

                // This is the flag onCreate checks to skip the registration screen on the next
                // launch.
                AccountPreference.writeString(LoginActivity.this, "firstlogin", "False");

                Intent login = new Intent();
                login.setClass(LoginActivity.this, MainActivity.class);
                startActivity(login);
                finish();

            }else{
                AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                alertDialog.setTitle("Register");
                alertDialog.setMessage("Please try agin later.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

                alertDialog.show();
            }
        }
    }

}
