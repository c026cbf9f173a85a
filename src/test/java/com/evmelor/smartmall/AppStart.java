/*
 * Drives the app end to end under Robolectric: launch and follow start activities from intents,
 * login and deliver act as a user and FCM would, and each step ends in settle so that background
 * requests and main-thread callbacks have run before anything is printed. follow and next call
 * each other, so a chain of started activities is followed until a screen starts nothing more. All
 * steps share the one Robolectric application, so preferences and the ANDROID_ID persist from one
 * launch to the next within a run. SmartMallTest reuses these static helpers.
 */
package com.evmelor.smartmall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host, which does the host's part only:
 * mvn test -Dtest=AppStart -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT [-Dmobile=NUMBER] [-Dlaunches=N] [-Dpush='MESSAGE JSON']
 * starts the launcher activity and each activity that the app asks for, types the number and taps Login as a
 * user would, launches the app N times in all, delivers the push as FCM would, and prints what each screen shows
 * once the app's requests answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        String mobile = System.getProperty("mobile");
        if (mobile != null) {
            screen = login(screen, mobile);
        }
        // i starts at 1 because the launch above counts, so launches=3 gives two more launches
        // here, and 0 or 1 gives none.
        for (int i = 1; i < Integer.getInteger("launches", 1); i++) {
            screen = launch();
        }
        String push = System.getProperty("push");
        if (push != null) {
            // Each top-level key becomes one data entry; getString gives non-string values as
            // text, so {"amount":8.4} yields "8.4".
            JSONObject message = new JSONObject(push);
            Map<String, String> data = new HashMap<>();
            for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, message.getString(key));
            }
            deliver(data);
            // Shows the screen as the push left it, for example with a new list row.
            print(screen);
            NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /** Starts the manifest's launcher activity on a device with an ANDROID_ID and follows it to the screen it leaves showing. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes the device_id the app sends the same on every launch;
        // SmartMallTest expects this value in the server log.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
        return follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Types the number into etmobile and taps btnlogin, then follows the app. */
    static Activity login(Activity screen, String mobile) throws Exception {
        ((EditText) screen.findViewById(R.id.etmobile)).setText(mobile);
        // The click runs synchronously, settle then waits for the request it started, and next
        // follows any activity that the answer started; if none was started, the same screen is
        // returned, which SmartMallTest checks with assertSame.
        screen.findViewById(R.id.btnlogin).performClick();
        settle();
        return next(screen);
    }

    /** Delivers a data message to the app's messaging service, as FCM would. */
    static void deliver(Map<String, String> data) throws InterruptedException {
        // setupService creates the service before the message is handed over; the null body makes
        // this a data-only message with no notification payload.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("FCM", data, null));
        settle();
    }

    /**
     * Looks the activity class up by name so that any of the app's activities can be followed,
     * then runs it through setup (create, start, resume, visible) with the intent it was started
     * by.
     */
    static Activity follow(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        settle();
        return next(screen);
    }

    /** Prints the screen, then starts the activity that it asked for, if any. */
    static Activity next(Activity screen) throws Exception {
        print(screen);
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is followed once, and only the first if a screen starts several.
        Intent started = shadowOf(screen).getNextStartedActivity();
        return started == null ? screen : follow(started);
    }

    /** Runs the main looper until the app's background requests have answered. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // idle runs due main-thread work such as onPostExecute, and the sleep gives pool threads
        // time to take up queued work; the loop ends only when nothing is running, queued or due
        // on the looper, so a callback that starts a further AsyncTask is waited for as well.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    static void print(Activity screen) {
        // "(finished)" marks an activity that has called finish, such as a screen that handed over
        // to another.
        System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
        for (String text : texts(screen.getWindow().getDecorView(), new ArrayList<>())) {
            System.out.println("  " + text);
        }
        // getShownDialogs also returns dialogs that have been dismissed, hence the isShowing
        // filter.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView(), new ArrayList<>())));
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            // Clearing it stops the same toast from being printed again for the next screen.
            ShadowToast.reset();
        }
    }

    /** The texts that a view shows, a list's rows one entry each. */
    static List<String> texts(View view, List<String> texts) {
        // Checked before the ViewGroup branch because ListView is a ViewGroup; rows are built from
        // the adapter rather than the laid-out children, so rows off screen are printed too, e.g.
        // "row 0: B1003 | 45.90 | 2026-12-15 18:42".
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListAdapter rows = ((ListView) view).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                texts.add("row " + i + ": " + String.join(" | ", texts(rows.getView(i, null, (ListView) view), new ArrayList<>())));
            }
        } else if (view instanceof TextView) {
            // Buttons and EditTexts are TextViews, so their labels and typed text appear; views
            // that are neither, such as images, add nothing.
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
