/*
 * Robolectric tests of registration, skipping login, the transaction history and push handling,
 * each run against its own MerchantServer, which the app reaches through the JVM's http proxy
 * properties. startServer and stopServer wrap every test; a test that needs another history stops
 * the server and calls serve again with another file. The app is driven through AppStart's
 * helpers, and the assertions read the server's request log, alert dialogs, toasts, list rows and
 * posted notifications.
 */
package com.evmelor.smartmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import merchant.MerchantServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmartMallTest {

    /**
     * A data message with one transaction in its JSON array, used wherever a push should add a row
     * and post a notification.
     */
    private static final Map<String, String> PUSH = Map.of("title", "Payment", "action", "TX",
            "message", "[{\"bill_no\":\"B2001\",\"amount\":\"8.40\",\"trans_date\":\"2026-12-16 10:15\"}]");

    private MerchantServer server;

    @Before
    public void startServer() throws IOException {
        // a fresh process: no receivers left from an earlier test's activities
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The relative path is resolved against the working directory, so the tests must run from
        // the directory that holds stubs.
        serve(Path.of("stubs/server/merchant/history.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void serve(Path history) throws IOException {
        // Port 0 lets the system pick a free port; port() reads back the one that was bound.
        server = new MerchantServer(0, history);
        // HttpURLConnection reads these properties for each new connection, so setting them again
        // here sends the app's requests to the new server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    private static MainActivity history(String number) throws InterruptedException {
        // The stored number is what the app sends as mobile_no; historyListsTheTransactionsInOrder
        // expects +60123 in the login request.
        AccountPreference.writeString(RuntimeEnvironment.getApplication(), "number", number);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        return main;
    }

    private static List<String> rows(Activity main) {
        return AppStart.texts(main.findViewById(R.id.list), new ArrayList<>());
    }

    @Test
    public void registerSendsTheDeviceAndOpensMain() throws Exception {
        Activity screen = AppStart.login(AppStart.launch(), "+60123456789");

        assertTrue(screen instanceof MainActivity);
        assertEquals("False", AccountPreference.readString(screen, "firstlogin", null));
        // The server keeps the query in a TreeMap, so the values are logged in alphabetical key
        // order; reg_id must equal the token that the instance-ID stub hands out.
        assertEquals("/merchant_get_device.php {device_id=5f3c9a1e7b2d4c60, mobile_no=+60123456789, reg_id="
                + FirebaseInstanceId.getInstance().getToken() + ", type=MALL} -> True", server.log.get(0));
    }

    @Test
    public void registerAsksAgainWithoutNumberOrServer() throws Exception {
        Activity login = AppStart.login(AppStart.launch(), "");
        // An empty number is refused before any request is made.
        assertEquals("Please enter your mobile number to register!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With the server gone the request fails, no activity is started and firstlogin stays
        // unset.
        server.stop();
        assertSame(login, AppStart.login(login, "0123"));
        assertEquals("Please try agin later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(AccountPreference.readString(login, "firstlogin", null));
    }

    @Test
    public void returningDeviceSkipsLogin() throws Exception {
        AppStart.login(AppStart.launch(), "0123");

        // The second launch goes straight to MainActivity because the registration state persists
        // in the shared application.
        assertTrue(AppStart.launch() instanceof MainActivity);
    }

    @Test
    public void historyListsTheTransactionsInOrder() throws Exception {
        MainActivity main = history("+60123");

        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(AppStart.texts(loading.getWindow().getDecorView(), new ArrayList<>()).contains("Loading..."));
        // The loading dialog must already be dismissed once the history has arrived.
        assertFalse(loading.isShowing());
        // Rows are expected newest first.
        assertEquals(List.of("row 0: B1003 | 45.90 | 2026-12-15 18:42", "row 1: B1002 | 12.00 | 2026-12-15 13:05",
                "row 2: B1001 | 120.50 | 2026-12-14 11:20"), rows(main));
        // The app shows the history even when the login check answers False.
        assertTrue(server.log.contains("/merchant_login.php {mobile_no=+60123, type=MALL} -> False"));
    }

    @Test
    public void noTransactionsSaysSoAndAPushStartsTheList() throws Exception {
        server.stop();
        Path none = Files.createTempFile("history", ".json");
        // This history has no MALL entry, so the server answers "False" to the history request.
        Files.writeString(none, "{\"PARKING\": [{\"bill_no\": \"P1\", \"amount\": \"5.00\", \"trans_date\": \"2026-12-15\"}]}");
        serve(none);

        MainActivity main = history("0123");
        assertEquals("No Posting Now", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows(main));

        AppStart.deliver(PUSH);
        // A push onto an empty list gives that list its first row.
        assertEquals(List.of("row 0: B2001 | 8.40 | 2026-12-16 10:15"), rows(main));
    }

    @Test
    public void pushGoesOnTopAndNotifies() throws Exception {
        // A MainActivity created and destroyed first; after the push its billno must still hold
        // only the 3 transactions it loaded, so the push reaches only the live activity.
        MainActivity rotated = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        MainActivity main = history("0123");

        // A message without "message", and one with an empty array and no title, must add no row
        // and post no notification.
        for (Map<String, String> other : List.of(Map.of("title", "Payment"), Map.of("message", "[]"))) {
            AppStart.deliver(other);
            assertEquals(3, rows(main).size());
            assertNull(shadowOf(main.getSystemService(NotificationManager.class)).getNotification(0));
        }
        AppStart.deliver(PUSH);
        assertEquals(3, rotated.billno.size());

        // The pushed transaction goes above the three loaded ones.
        assertEquals("row 0: B2001 | 8.40 | 2026-12-16 10:15", rows(main).get(0));
        assertEquals(4, rows(main).size());
        Notification notification = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Payment done.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's PendingIntent must open MainActivity with the bill number in the
        // PUSH_MESSAGE_BUNDLE extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("B2001", opens.getBundleExtra("PUSH_MESSAGE_BUNDLE").getString("BILLNO"));
    }
}
