/*
 * Main screen listing transactions for the registered number. onCreate sends the saved number to
 * the profile endpoint, starts GetHistory to load past transactions under a progress dialog, and
 * registers MainReceiver for local TX broadcasts sent by MyFirebaseMessagingService. Both paths
 * write into the same three parallel lists, history appending in server order and pushes inserting
 * at index 0, and both feed a ListAdapterTx over those lists. The receiver is unregistered in
 * onDestroy, pairing the registration in onCreate.
 */
package com.evmelor.smartmall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    public ProgressDialog mProgressDialog;

    public String mobileno;
    public String historyurl = "http://merchantapps.example/merchant_get_history.php?";
    public String viewurl = "http://merchantapps.example/merchant_login.php?mobile_no=";

    /**
     * Parallel lists: index i in each describes the same transaction, so every insert must touch
     * all three at the same position.
     */
    ArrayList<String> billno = new ArrayList<String>();
    ArrayList<String> amount = new ArrayList<String>();
    ArrayList<String> transdate = new ArrayList<String>();

    ListAdapterTx adapter;
    ListView txlist;
    private MainReceiver mainReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // View profile
        mobileno = AccountPreference.readString(MainActivity.this, "number", null);
        // mobileno is the number LoginActivity saved under the number key after the user entered
        // it.
        new SendMobile().execute(viewurl + Uri.encode(mobileno) + "&type=MALL");


        txlist = findViewById(R.id.list);

        new GetHistory().execute(historyurl + "&type=MALL");


        getIntent().getBundleExtra("PUSH_MESSAGE_BUNDLE");


        mainReceiver = new MainReceiver();
        // Listens for the TX action, the same action string MyFirebaseMessagingService broadcasts,
        // so pushes reach the list while this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mainReceiver,new IntentFilter("TX"));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate so the receiver is not left registered after the
        // activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainReceiver);
        super.onDestroy();
    }



    /**
     * Takes each pushed transaction from the broadcast extras and places it at the top of the
     * list.
     */
    class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bucket = intent.getExtras();

            String BillNo = bucket.getString("BILLNO");
            String Amount = bucket.getString("AMOUNT");
            String Transdate = bucket.getString("TRANSDATE");

            Log.d("Receive Test", BillNo);

            // newest transaction goes on top
            billno.add(0,BillNo);
            amount.add(0,Amount);
            transdate.add(0,Transdate);
            // A push can arrive before GetHistory has set an adapter, so one is created here;
            // otherwise the shared lists have already changed and a refresh is enough.
            if (adapter == null) {
                adapter = new ListAdapterTx(MainActivity.this, billno, amount, transdate);
                txlist.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

        }
    }


    private class SendMobile extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            return ParseHelper.GET(urls[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


        }
    }


    private class GetHistory extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            mProgressDialog = new ProgressDialog(MainActivity.this);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

        }

        @Override
        protected String doInBackground(String... urls) {

            return ParseHelper.GET(urls[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();

            // The server answers with the plain text False when there is no history; any other
            // text is parsed as a JSON array of objects with bill_no, amount and trans_date.
            if(result.equals("False")){

                Toast.makeText(MainActivity.this.getBaseContext(), "No Posting Now",
                        Toast.LENGTH_LONG).show();
            }else {


                JSONArray objectArray = null;
                try {
                    objectArray = new JSONArray(result);

                    for (int i = 0; i < objectArray.length(); i++) {
                        JSONObject transaction = objectArray.getJSONObject(i);

                        // Appending keeps server order and places history after any pushed rows
                        // already inserted at index 0.
                        billno.add(transaction.getString("bill_no"));
                        amount.add(transaction.getString("amount"));
                        transdate.add(transaction.getString("trans_date"));
                    }

                    // A new adapter replaces any adapter MainReceiver created, and both read the
                    // same lists.
                    adapter = new ListAdapterTx(MainActivity.this, billno, amount, transdate);
                    txlist.setAdapter(adapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("JSON Parser", "Error parsing data [" + e.getMessage() + "] " + result);
                }


            }


        }
    }


}
