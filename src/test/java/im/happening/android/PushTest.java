/*
 * Checks the push calls, the push receiver and the background service against the PushServer
 * process that ServerTest shares across the class. Requests reach the tests as lines printed by
 * that server, and notifications and alarms are read back through Robolectric's shadows.
 * Broadcasts go straight to PushAPI.Receiver with the main looper idled, so their work is done
 * before the assertions. The token under test is whatever the push preferences hold at the moment
 * token() is called, so a step that replaces it changes what later checks compare against.
 */
package im.happening.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends ServerTest {

    private String token() {
        return activity.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", null);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void broadcast(Intent intent) {
        // Naming the receiver class delivers the intent to it whatever its action, and idling the
        // main looper runs its onReceive before this returns.
        activity.sendOrderedBroadcast(intent.setClass(activity, PushAPI.Receiver.class), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendAndRegister() throws Exception {
        call("push", "send", "[\"hello\"]");
        String first = awaitRequest(server, "/hello");
        assertTrue(first, first.startsWith("POST /push/android/" + token() + "/hello"));

        call("push", "register", "[\"_androidCb_1\"]");
        String js = awaitJs();
        assertEquals("_androidCall(\"1\",[\"" + token() + "\"]);", js);
        // token() is read again here: the first request held the token from before register, so
        // this shows register stored a different one.
        assertFalse(first.contains(token()));
    }

    @Test
    public void sendTriesThreeTimesWhenTheServerCannotBeReached() throws Exception {
        server.stop();
        try {
            call("push", "send", "[\"lost\"]");
            // Waiting for the attempts=1 line and then finding exactly three such lines means that
            // line comes from the last try.
            waitUntil(() -> ShadowLog.getLogsForTag("happening").stream().anyMatch(l -> l.msg.startsWith("push http error, attempts=1")));
            assertEquals(3, ShadowLog.getLogsForTag("happening").stream().filter(l -> l.msg.startsWith("push http error, attempts=")).count());
        } finally {
            // The server is static and shared, so it is restarted for the later tests and for
            // ServerTest's stop at the end.
            server = PushServer.start();
        }
    }

    @Test
    public void notifyPostsWithTapAndDismissIntents() throws Exception {
        call("push", "notify", "[{\"tag\":\"t1\",\"title\":\"Title\",\"text\":\"Body\",\"dismiss\":[\"android.cookie\",\"dismissed\"]}]");
        Notification posted = notifications().getNotification("t1", 0);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        // Dismissing the notification sends its dismiss array on as the rpc extra, as JSON text.
        assertEquals("[\"android.cookie\",\"dismissed\"]", shadowOf(posted.deleteIntent).getSavedIntent().getStringExtra("rpc"));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertTrue(shadowOf(posted.contentIntent).isActivityIntent());

        // The awaitJs after this consumes the JS that registering produces, so the next one
        // returns the tap's.
        call("android", "onIntent", "[\"_androidCb_1\"]");
        awaitJs();
        activity.onNewIntent(tap);
        String js = awaitJs();
        assertTrue(js, js.contains("\"_action\":\"notify\"") && js.contains("\"tag\":\"t1\""));
    }

    @Test
    public void notifyShowsSevenLinesThenCounts() {
        // Ten lines are sent; seven are shown and the other 10 - 7 = 3 go into the summary.
        call("push", "notify", "[{\"tag\":\"t\",\"title\":\"T\",\"expanded\":\"1\\n2\\n3\\n4\\n5\\n6\\n7\\n8\\n9\\n10\"}]");
        Notification posted = notifications().getNotification("t", 0);
        assertEquals(7, posted.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("+3 more", posted.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void notifyArrayReplacesAllAndTagCancels() {
        call("push", "notify", "[{\"tag\":\"old\",\"title\":\"o\"}]");
        // An array argument replaces all posted notifications; a plain string, as below, cancels
        // the one with that tag.
        call("push", "notify", "[[{\"tag\":\"a\",\"title\":\"a\"},{\"tag\":\"b\",\"title\":\"b\"}]]");
        assertNull(notifications().getNotification("old", 0));
        assertEquals(2, notifications().size());
        call("push", "notify", "[\"a\"]");
        assertNull(notifications().getNotification("a", 0));
        assertNotNull(notifications().getNotification("b", 0));
    }

    @Test
    public void receivedPushRunsItsRpcInTheServiceUnlessTheAppRuns() throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("rpc", "[\"android.cookie\",\"pushed\"]");
        // Runs the services already started, so the null checks below see only what the broadcasts
        // start.
        runStartedServices();
        broadcast(new Intent(push));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        broadcast(new Intent(push).putExtra("message_type", "deleted_messages"));
        activity.onPause();
        // Five paused minutes pass before the next push; the deleted_messages notice started no
        // service either.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5)); // suspended
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        broadcast(new Intent(push));
        // Now exactly one service is started, and running it applies the android.cookie rpc.
        assertEquals(1, runStartedServices());
        waitUntil(() -> "pushed".equals(AppActivity.getAppPrefs(activity).getString("cookie", "")));
    }

    @Test
    public void receiverRegistrationBootUpdateAndPing() throws Exception {
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
        assertEquals("reg-1", token());

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        String boot = awaitRequest(server, "/boot");
        // Boot replaces the stored token and reports the new one to the server.
        assertNotEquals("reg-1", token());
        assertTrue(boot, boot.contains(token()));
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
        awaitRequest(server, "/update");

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm ping = shadowOf(alarms).peekNextScheduledAlarm();
        // A repeating ping alarm every half hour; firing its saved intent sends the /ping request.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, ping.interval);
        broadcast(shadowOf(ping.operation).getSavedIntent());
        awaitRequest(server, "/ping");
    }

    @Test
    public void serviceRunsAnRpcFromAPendingIntentAndStealth() throws Exception {
        PendingIntent pending = AppBridge.Service.makePendingIntent(activity, "android.cookie", "fromPending");
        AppBridge.Service service = Robolectric.buildService(AppBridge.Service.class).create().get();
        // Handled on the test thread, the pending intent's rpc has run by the next line.
        service.onHandleIntent(shadowOf(pending).getSavedIntent());
        assertEquals("fromPending", AppActivity.getAppPrefs(activity).getString("cookie", ""));

        HandlerThread worker = new HandlerThread("AppBridge.Service"); // the service's worker, gone once the intent is handled
        worker.start();
        new Handler(worker.getLooper()).post(() -> service.onHandleIntent(shadowOf(AppBridge.Service.makePendingIntent(activity, "android.stealth", 1)).getSavedIntent()));
        // quitSafely lets the posted task run before the looper stops, and join waits for the
        // thread, so the stealth call has finished when the checks below run.
        worker.quitSafely();
        worker.join();
        assertEquals("https://app.example", shadowOf(service.webView).getLastLoadedUrl());
        assertEquals("391", service.webView.call("android", "version", "[]"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        assertNull(service.bridge); // its minute is over
    }
}
