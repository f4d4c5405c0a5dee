/*
 * Robolectric tests of the android namespace that the page calls through AppWebView.call, each run
 * on an AppActivity freshly launched by AppTest. A call takes its arguments as a JSON array string
 * and returns JSON text. A callback named _androidCb_N is answered with the script
 * _androidCall("N",[...]), which awaitJs picks up. The tests cover version and batch calls, logs,
 * permissions, intents in both directions, which URLs stay in the web view, activity helpers and
 * the lifecycle states reported to the page.
 */
package im.happening.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class AndroidBridgeTest extends AppTest {

    @Test
    public void startsWithItsThemeAndAnswersTheVersion() {
        assertEquals(Integer.valueOf(R.style.AppTheme), shadowOf(activity).callGetThemeResId());
        // Answers are JSON text, so the version number comes back unquoted.
        assertEquals("391", call("android", "version", "[]"));
    }

    @Test
    public void batchRunsEachRpc() {
        // batch takes one argument: a list of [namespace.name, args...] entries. It answers their
        // results in order, and setting the cookie gives null.
        assertEquals("[391,null]", call("android", "batch", "[[[\"android.version\"],[\"android.cookie\",\"c=1\"]]]"));
        // The cookie set inside the batch is kept, so reading it with no arguments gives the
        // quoted string.
        assertEquals("\"c=1\"", call("android", "cookie", "[]"));
    }

    @Test
    public void invokeTriesTheNextOverload() throws Exception {
        // With true, exit finishes the activity. version with a string argument finds no form to
        // call, so invokeJsMethod answers null instead of throwing.
        AppWebView.invokeJsMethod(activity.bridge, "exit", new Object[] {true});
        assertTrue(activity.isFinishing());
        assertNull(AppWebView.invokeJsMethod(activity.bridge, "version", new Object[] {"no such form"}));
    }

    @Test
    public void getLogListsCurrentAndFile() throws Exception {
        AppLog.info("marker line");
        // getLog takes a name and a callback; current gives the in-memory log, which holds the
        // line just written.
        call("android", "getLog", "[\"current\",\"_androidCb_1\"]");
        assertTrue(awaitJs().contains("marker line"));
        AppLog.persistLog();
        // The last name in the list is taken as the file persistLog has just written.
        String name = AppLog.getLogFileNames()[AppLog.getLogFileNames().length - 1];
        call("android", "getLog", "[\"list\",\"_androidCb_2\"]");
        assertTrue(awaitJs().contains(name));
        call("android", "getLog", "[\"" + name + "\",\"_androidCb_3\"]");
        assertTrue(awaitJs().contains("marker line"));
        // A name that climbs out of the log folder is answered as no such file, and nothing is
        // read.
        call("android", "getLog", "[\"../../etc/passwd\",\"_androidCb_4\"]");
        assertTrue(awaitJs().contains("no such file"));
    }

    @Test
    public void memoryPackagesAndRenderTree() {
        assertTrue(Integer.parseInt(call("android", "getMemUsage", "[]")) > 0);
        // The app's own package counts as installed; an unknown package does not, and the render
        // tree is JSON null here.
        assertEquals("true", call("android", "getPackageInstalled", "[\"im.happening.android\"]"));
        assertEquals("false", call("android", "getPackageInstalled", "[\"com.example.none\"]"));
        assertEquals("null", call("android", "getRenderTree", "[]"));
    }

    @Test
    public void permissionsAreCheckedAndRequested() throws Exception {
        assertEquals("false", call("android", "hasPermission", "[\"" + Manifest.permission.READ_CONTACTS + "\"]"));
        call("android", "requestPermission", "[\"" + Manifest.permission.READ_CONTACTS + "\",\"_androidCb_1\"]");
        // The request code 1 comes back in onRequestPermissionsResult, which answers callback 1
        // with true once the permission is granted.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("_androidCall(\"1\",[true]);", awaitJs());
        assertEquals("true", call("android", "hasPermission", "[\"" + Manifest.permission.READ_CONTACTS + "\"]"));
    }

    @Test
    public void intentBroadcastsOrStartsActivities() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Keys starting with _ steer the intent, and _action sets its action. The other keys
        // become typed extras: a string, an int, an integer list, and a Uri parsed from a value
        // with the _uri: prefix. Without _activity the intent goes out as a broadcast.
        assertEquals("true", call("android", "intent", "[{\"_action\":\"a.b\",\"s\":\"x\",\"n\":3,\"list\":[1,2],\"u\":\"_uri:http://x\"}]"));
        Intent sent = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
        assertEquals("a.b", sent.getAction());
        assertEquals("x", sent.getStringExtra("s"));
        assertEquals(3, sent.getIntExtra("n", 0));
        assertEquals(2, sent.getIntegerArrayListExtra("list").size());
        assertEquals("http://x", sent.getParcelableExtra("u").toString());

        // _activity 0 starts an activity without asking for a result. A nonzero value such as 7
        // becomes the request code for a result. _chooser wraps the intent in a chooser.
        call("android", "intent", "[{\"_action\":\"android.intent.action.VIEW\",\"_data\":\"http://x\",\"_activity\":0}]");
        assertEquals("http://x", shadowOf(activity).getNextStartedActivity().getDataString());
        call("android", "intent", "[{\"_action\":\"android.intent.action.PICK\",\"_activity\":7}]");
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        call("android", "intent", "[{\"_action\":\"android.intent.action.SEND\",\"_chooser\":\"Share\",\"_activity\":0}]");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void onIntentGetsQueuedAndLiveIntents() throws Exception {
        // onIntent first gets the queued launch intent, MAIN. Later new intents, activity results
        // and install referrers reach the same callback.
        call("android", "onIntent", "[\"_androidCb_1\"]");
        assertTrue(awaitJs().contains("\"_action\":\"android.intent.action.MAIN\""));

        activity.onNewIntent(new Intent("x.NEW").putExtra("k", "v"));
        String js = awaitJs();
        assertTrue(js, js.contains("\"_action\":\"x.NEW\"") && js.contains("\"k\":\"v\""));

        activity.onActivityResult(7, Activity.RESULT_OK, new Intent("x.RESULT"));
        js = awaitJs();
        // _res -1 is Activity.RESULT_OK, and _activity carries the request code 7.
        assertTrue(js, js.contains("\"_res\":-1") && js.contains("\"_activity\":7") && js.contains("x.RESULT"));

        new AppActivity.ReferrerReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm=1"));
        assertTrue(awaitJs().contains("utm=1"));
    }

    @Test
    public void referrerBeforeStartIsDeliveredOnCreate() throws Exception {
        // With no live activity, the referrer must wait until the next activity starts.
        activity.finish();
        AppActivity.instance = null;
        new AppActivity.ReferrerReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm=2"));
        activity = launch();
        webView = activity.webView;
        call("android", "onIntent", "[\"_androidCb_1\"]");
        assertTrue(awaitJs().contains("utm=2"));
        // A further launch finds only its own launch intent queued, so the held referrer was
        // handed out once.
        assertEquals(1, launch().bridge.pendingIntents.size()); // the launch intent alone: the referrer went once
    }

    @Test
    public void onlyTheAppsOwnPageStaysInTheViewAndGetsTheLocation() {
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Only addresses on the app's own host stay in the view. A host that merely begins with
        // the same text goes to an outside activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/feed"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.example.other.com/"));
        assertEquals("https://app.example.other.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes the start fail when no app handles the intent; the URL is
        // still kept out of the view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "nosuchscheme:x")); // no app for it

        List<Boolean> allowed = new ArrayList<Boolean>();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Geolocation is granted to the app's own origin only.
        chrome.onGeolocationPermissionsShowPrompt("https://app.example/", (origin, allow, retain) -> allowed.add(allow));
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> allowed.add(allow));
        assertEquals(List.of(true, false), allowed);
    }

    @Test
    public void activityMembers() throws Exception {
        // toast, lockOrientation and splash do their work on the main looper, so each check comes
        // after idle.
        call("android", "toast", "[\"hi\"]");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        call("android", "lockOrientation", "[" + ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE + "]");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        call("android", "splash", "[]");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After splash, the web view is fully opaque.
        assertEquals(1f, activity.webView.getAlpha(), 0f);

        call("android", "onButton", "[\"_androidCb_1\"]");
        // Once onButton has a callback, releasing the back key is reported to it as back.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("_androidCall(\"1\",[\"back\"]);", awaitJs());

        call("android", "exit", "[]");
        // Without an argument, exit leaves the activity running, unlike exit with true above.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void onStateFollowsTheLifecycle() throws Exception {
        // onState reports 2 at once while the activity is resumed. It reports 1 on pause, -1 after
        // five paused minutes, 2 again on resume and 0 on destroy.
        call("android", "onState", "[\"_androidCb_1\"]");
        assertEquals("_androidCall(\"1\",[2]);", awaitJs());
        activity.onPause();
        assertEquals("_androidCall(\"1\",[1]);", awaitJs());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        assertEquals("_androidCall(\"1\",[-1]);", awaitJs());
        activity.onResume();
        assertEquals("_androidCall(\"1\",[2]);", awaitJs());
        activity.onDestroy();
        assertEquals("_androidCall(\"1\",[0]);", awaitJs());
    }
}
