/*
 * Receives Firebase Cloud Messaging pushes for new transactions. The message field of a data
 * payload holds a JSON array whose first element gives bill_no, amount and trans_date. These
 * values are broadcast locally under action TX, which MainActivity's receiver inserts at the top
 * of its list, and are also shown as a notification that opens MainActivity. A payload with no
 * message or with JSON that cannot be parsed ends handling before anything is broadcast or shown.
 */
package com.evmelor.smartmall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Hold values from the latest message; each call overwrites them.
     */
    String title, action, message;
    String BillNo, Amount, Transdate;
    String checkpush;



    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());


            Map<String, String> data = remoteMessage.getData();

            title = data.get("title");
            action = data.get("action");
            message = data.get("message");
            // Without a message there is nothing to parse, so nothing is broadcast or shown.
            if (message == null) {
                return;
            }


                JSONArray objectArray = null;
                try {
                    objectArray = new JSONArray(message);

                    // Only the first element is read: for
                    // [{"bill_no":"B1","amount":"5.00",...},{...}] the values B1 and 5.00 are used
                    // and later elements are ignored; an empty array or a missing key throws
                    // JSONException and returns.
                    JSONObject transaction = objectArray.getJSONObject(0);

                    BillNo = transaction.getString("bill_no");
                    Amount = transaction.getString("amount");
                    Transdate = transaction.getString("trans_date");

                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

            Bundle pushbundle = new Bundle();
            pushbundle.putString("BILLNO", BillNo);
            pushbundle.putString("AMOUNT", Amount);
            pushbundle.putString("TRANSDATE", Transdate);

            // The action and the extra keys BILLNO, AMOUNT and TRANSDATE must match what
            // MainActivity registers for and MainReceiver reads.
            Intent msgintent = new Intent("TX");
            msgintent.putExtra("BILLNO", BillNo);
            msgintent.putExtra("AMOUNT", Amount);
            msgintent.putExtra("TRANSDATE", Transdate);

            // A local broadcast stays inside this app and reaches the list only while MainActivity
            // has its receiver registered.
            LocalBroadcastManager.getInstance(this).sendBroadcast(msgintent);



                // Posted whether or not any receiver got the broadcast, so the user is told of the
                // payment even when MainActivity is not running.
                sendNotification(message, pushbundle);

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }


    }


    /**
     * Show a "Payment done." notification that opens MainActivity with the push bundle.
     *
     * @param messageBody FCM message body received.
     * @param pushbundle transaction details passed to MainActivity.
     */
    private void sendNotification(String messageBody, Bundle pushbundle) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("PUSH_MESSAGE_BUNDLE", pushbundle);
        // NEW_TASK lets a service start an activity, and CLEAR_TASK makes tapping the notification
        // start MainActivity fresh in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Payment done.")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the latest push bundle is the one delivered.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means each new payment notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

}
