/*
 * Connects JavaScript running in an app web view to Android features. Objects registered with
 * expose are reached through call, which splits a dotted name into an object key and a method name
 * and hands the object, the name and the remaining JSON entries to AppWebView.invokeJsMethod.
 * Intents from outside are turned into JSON objects whose intent fields use underscore-prefixed
 * keys, and js_intent builds intents from the same shape in reverse. Incoming intents wait in
 * pendingIntents until JavaScript registers a handler, and permission requests keep one callback
 * per permission until onPermissionResult answers it. The nested Service runs RPCs carried by
 * pending intents through a bridge that has no web view.
 */
package im.happening.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBridge {

    /**
     * May be an activity or the Service below; activity is filled only when this is an
     * AppActivity.
     */
    Context context;
    Handler handler;
    AppActivity activity;
    AppWebView webView;
    /**
     * Name to target object for call; "android" maps to this bridge itself.
     */
    Map exposedObjects;
    /**
     * Intents that arrived while no JavaScript handler was set, in arrival order.
     */
    public List pendingIntents = new ArrayList();
    /**
     * Permission name to the JavaScript callback awaiting its answer; a second request for the
     * same permission replaces the earlier callback.
     */
    private Map permissionCallbacks = new HashMap();

    /**
     * Null until js_onIntent runs; while null, dispatchIntent queues instead of delivering.
     */
    private AppWebView.JsFunction onIntentHandler;
    AccountAPI account;
    BlobStorageAPI blobStorage;
    ContactAPI contacts;
    FacebookAPI facebook;
    GeolocAPI geoloc;
    KeyboardAPI keyboard;
    PhotoAPI photo;
    PickerAPI picker;
    PushAPI push;
    UploadAPI upload;

    /**
     * webView may be null, as the Service passes; objects are then only reachable through call,
     * not added to a page.
     */
    public AppBridge(Context context, AppWebView webView) {

        this.context = context;
        // When activity stays null, js_requestPermission answers from the current grant state
        // instead of asking.
        if (this.context instanceof AppActivity)
            this.activity = (AppActivity)context;

        // construct
        this.handler = new Handler();
        this.webView = webView;

        // expose all JS methods for this object
        this.exposedObjects = new HashMap();
        // The bridge is registered before the feature objects are built, so it is already
        // reachable under "android" when each of them receives it.
        this.expose("android", this);

        // create extension objects
        this.account = new AccountAPI(this);
        this.blobStorage = new BlobStorageAPI(this);
        this.contacts = new ContactAPI(this);
        this.facebook = new FacebookAPI(this);
        this.geoloc = new GeolocAPI(this);
        this.keyboard = new KeyboardAPI(this);
        this.photo = new PhotoAPI(this);
        this.picker = new PickerAPI(this);
        this.push = new PushAPI(this);
        this.upload = new UploadAPI(this);

    }

    // release all extension objects
    public void release() {
        // Releases every feature object; push and upload use deinit and reset instead of release.
        this.account.release();
        this.blobStorage.release();
        this.contacts.release();
        this.facebook.release();
        this.geoloc.release();
        this.keyboard.release();
        this.photo.release();
        this.picker.release();
        this.push.deinit();
        this.upload.reset();
    }

    // call a JS method on an exposed object, defined by key,methodName
    public Object call(JSONArray params) {
        // Example: ["geoloc.get", 5] gives key "geoloc", method "get" and arguments [5]; with
        // "a.b.c" the last dot splits, giving key "a.b". A name with no dot, or one starting with
        // a dot, leaves key null and looks up the null key. Any exception is logged and null
        // returned, so a failure looks like a null result.
        try {
            String key,methodName;
            methodName = params.getString(0);
            key = null;
            int i = methodName.lastIndexOf(".");
            if (i > 0) {
                key = methodName.substring(0,i);
                methodName = methodName.substring(i+1);
            }
            Object[] array = new Object[params.length()-1];
            for(i=0; i<array.length; i++)
                array[i] = params.get(i+1);
            return AppWebView.invokeJsMethod(this.exposedObjects.get(key),methodName,array);
        }
        catch (Exception e) {
            AppLog.logWarn("call error", e);
        }
        return null;
    }

    // pass an intent to the JS handler, or queue it until a handler is set
    public void dispatchIntent(Intent intent) {
        // The intent is serialized once for the debug line and again for the handler, so the
        // handler gets its own object.
        AppLog.debug("onIntent "+this.serializeIntent(intent));
        if (this.onIntentHandler != null)
            this.onIntentHandler.call(this.serializeIntent(intent));
        else
            this.pendingIntents.add(intent);
    }

    public void onPermissionResult(String permission, int result) {
        // The handler gets true only for PERMISSION_GRANTED; the entry is removed either way, so a
        // later result for the same permission with no new request finds no handler.
        AppWebView.JsFunction handler = (AppWebView.JsFunction)this.permissionCallbacks.get(permission);
        if (handler != null)
            handler.call(result == PackageManager.PERMISSION_GRANTED);
        this.permissionCallbacks.remove(permission);
    }

    // expose object to JS
    public void expose(String name, Object object) {
        this.exposedObjects.put(name, object);
        // Without a web view, as in the Service, the object is still reachable through call.
        if (this.webView != null)
            this.webView.addJsObject(name, object);
    }

    // serialize a Intent object to be sent to JS
    public JSONObject serializeIntent(Intent intent) {
        try {

            JSONObject result = new JSONObject();

            // JSONObject.put with a null value stores no key, so an intent without an action or
            // type has no "_action" or "_type".
            result.put("_action",intent.getAction());
            result.put("_type",intent.getType());

            Uri data = intent.getData();
            if (data != null)
                result.put("_data", data);

            // ClipData is read only from API 16 on; each item is coerced to text, so URIs and
            // intents arrive as strings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    JSONArray clipStrings = new JSONArray();
                    for (int i=0; i<clipData.getItemCount(); i++)
                        clipStrings.put(clipData.getItemAt(i).coerceToText(this.context).toString());
                    result.put("_clipData", clipStrings);
                }
            }

            Set<String> categories = intent.getCategories();
            // JavaScript must accept both shapes: one category arrives as a string, several as an
            // array.
            if (categories != null && categories.size() == 1)
                result.put("_category", categories.iterator().next()); // === store intent category only when only one is present
            else if (categories != null && categories.size() > 1)
                result.put("_category", new JSONArray(categories)); // === store intent categories, only when more than 1 is present

            result.put("_package",intent.getPackage());

            if (intent.getFlags() != 0)
                result.put("_flags",intent.getFlags());

            // Extras go in at the top level beside the underscore keys; collections become JSON
            // arrays and other values are stored as they are.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value instanceof Collection)
                        result.put(key,new JSONArray((Collection)value));
                    else
                        result.put(key,value);
                }
            }

            return result;

        }
        catch (Exception e) {
            // Returning null here means a queued or dispatched intent reaches the handler as null.
            AppLog.warn("unable to serialize: "+e.getMessage()+"; "+intent);
        }
        return null;
    }

    // === JS methods exposed on "android" object ============================

    // version
    public int js_version() { return 391; }

    /**
     * Relaunches AppActivity with the given action; NEW_TASK lets this run from a non-activity
     * context.
     */
    public void js_activity(String name) {
        Intent intent = new Intent(context, AppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(name);
        AppLog.info("activity "+intent);
        context.startActivity(intent);
    }

    // batch a bunch of RPCs
    public JSONArray js_batch(JSONArray requests) {
        try {
            JSONArray responses = new JSONArray();
            for (int i=0; i<requests.length(); i++)
                responses.put(this.call(requests.getJSONArray(i)));
            return responses;
        }
        catch (Exception e) {
            AppLog.logWarn("batch error",e);
            return null;
        }
    }

    public String js_cookie() {
        // Empty string when no cookie has been stored.
        return AppActivity.getAppPrefs(context).getString("cookie","");
    }
    public void js_cookie(String value) {
        SharedPreferences.Editor editor = AppActivity.getAppPrefs(context).edit();
        editor.putString("cookie",value);
        // commit writes synchronously, so the value is on disk when this returns.
        editor.commit();
    }

    public void js_getLog(String name, AppWebView.JsFunction callback) {
        AppLog.info("fetchLog; " + name);
        // "list" gives file names oldest first, "current" the in-memory buffer, and any other name
        // is read as a log file.
        if ("list".equals(name))
            callback.call(new JSONArray(Arrays.asList(AppLog.getLogFileNames())));
        else if ("current".equals(name))
            callback.call(AppLog.readLog(null));
        else
            callback.call(AppLog.readLog(name));
    }

    public int js_getMemUsage() {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        int[] pids = new int[]{android.os.Process.myPid()};
        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);
        // Total PSS of this process alone, in kilobytes.
        return memoryInfo[0].getTotalPss();
    }

    // return true if an application package is installed on the device
    public boolean js_getPackageInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        // A package counts as installed only if it has a launch intent that resolves to at least
        // one activity, so packages without a launcher activity report false.
        return (intent != null &&
            pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
    }

    // get debug rendertree dump
    public String js_getRenderTree() { return this.webView.getRenderTree(); }

    public boolean js_hasPermission(String permission) {
        return (ContextCompat.checkSelfPermission(this.context,permission) == PackageManager.PERMISSION_GRANTED);
    }

    // send intent
    public boolean js_intent(JSONObject params) {
        // Builds an intent from JSON keys; without "_activity" the result is broadcast. Example:
        // {"_action":"android.intent.action.SEND","_type":"text/plain","_activity":0,"_chooser":"Share"}
        // starts a chooser over a SEND intent, while "_activity":7 would call
        // startActivityForResult with request code 7.
        Intent intent = new Intent();
        Integer activityRequestCode = null;
        String chooser = null;

        Iterator iterator = params.keys();
        while (iterator.hasNext()) {
            try {
                String key = (String)iterator.next();
                if ("_action".equals(key))
                    intent.setAction(params.getString(key));
                else if ("_type".equals(key))
                    intent.setType(params.getString(key));
                else if ("_data".equals(key))
                    intent.setData(Uri.parse(params.getString(key)));
                else if ("_activity".equals(key)) {
                    // optInt falls back to 0 for a non-numeric value, which starts the activity
                    // without awaiting a result.
                    activityRequestCode = params.optInt(key, 0);
                }
                else if ("_package".equals(key))
                    intent.setPackage(params.getString(key));
                else if (key != null && key.startsWith("_category"))
                    intent.addCategory(params.getString(key));
                else if ("_flags".equals(key))
                    intent.setFlags(params.getInt(key));
                else if ("_chooser".equals(key))
                    chooser = params.getString(key);
                else {
                    Object value = params.get(key);
                    // The "_uri:" prefix is 5 characters; the rest is parsed as a Uri extra.
                    if (value instanceof String && ((String)value).startsWith("_uri:"))
                        intent.putExtra(key, Uri.parse(((String)value).substring(5)));
                    else if (value instanceof String)
                        intent.putExtra(key, (String)value);
                    else if (value instanceof Integer)
                        intent.putExtra(key, ((Integer)value).intValue());
                    else if (value instanceof Long)
                        intent.putExtra(key, ((Long)value).longValue());
                    else if (value instanceof Boolean)
                        intent.putExtra(key, ((Boolean)value).booleanValue());
                    else if (value instanceof JSONArray) {
                        ArrayList<String> strings = new ArrayList();
                        ArrayList<Integer> integers = new ArrayList();
                        for (int i=0; i<((JSONArray)value).length(); i++) {
                            Object obj = ((JSONArray) value).get(i);
                            if (obj instanceof String)
                                strings.add((String)obj);
                            else if (obj instanceof Integer)
                                integers.add((Integer)obj);
                        }
                        // If any element is an integer the extra becomes an integer list and the
                        // string elements are dropped; otherwise a string list, dropping
                        // non-strings.
                        if (!integers.isEmpty())
                            intent.putIntegerArrayListExtra(key, integers);
                        else
                            intent.putStringArrayListExtra(key, strings);
                    }
                }
            }
            catch (JSONException e) { /* skip entries that cannot be read */ }
        }

        try {

            // create chooser if requested
            if (chooser != null)
                intent = Intent.createChooser(intent, chooser);

            // dispatch intent
            if (activityRequestCode != null) {
                // start an Activity, activityRequestCode is the requestCode
                if (activityRequestCode > 0) {
                    if (!(this.context instanceof Activity)) {
                        AppLog.warn("requires activity context: " + params);
                        return false;
                    }
                    AppLog.info("startActivityForResult " + intent);
                    ((Activity)context).startActivityForResult(intent, activityRequestCode);
                }
                // start an Activity without waiting for a result
                else {
                    if (!(this.context instanceof Activity)) {
                        AppLog.warn("startActivity without activity context, setting FLAG_ACTIVITY_NEW_TASK: " + params);
                        // Starting an activity from a non-activity context requires NEW_TASK.
                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    AppLog.info("startActivity " + intent);
                    context.startActivity(intent);
                }
            }
            // send a Broadcast
            else {
                AppLog.info("sendBroadcast " + intent);
                context.sendBroadcast(intent);
            }

            // True means the intent was handed to the system, not that anything received it.
            return true;

        }
        catch (Exception e) {
            AppLog.logError("AppBridge.intent: error", e);
        }

        return false;

    }

    // receive intents from other applications
    public void js_onIntent(AppWebView.JsFunction cb) {
        // The handler is set before the queue is flushed; queued intents are delivered in arrival
        // order.
        this.onIntentHandler = cb;
        Iterator iter = this.pendingIntents.iterator();
        while (iter.hasNext())
            cb.call(this.serializeIntent((Intent)iter.next()));
        this.pendingIntents.clear();
        AppLog.debug("set onIntent handler");
    }

    public void js_requestPermission(String permission, AppWebView.JsFunction handler) {
        // Stored before asking, so the answer can find the callback when it arrives through
        // onPermissionResult.
        this.permissionCallbacks.put(permission, handler);
        // without an activity nothing can be asked: the answer is the current state
        if (activity == null) {
            onPermissionResult(permission, ContextCompat.checkSelfPermission(this.context, permission));
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[] { permission }, 1); // requestCode=1
    }

    /**
     * As an IntentService, each RPC intent runs on a worker thread, one at a time. requestCount is
     * shared by both factory methods.
     */
    public static class Service extends IntentService {
        public static int requestCount = 0;
        AppBridge bridge;
        AppWebView webView;

        public static PendingIntent makePendingIntent(Context context, Object... args)
        {
            try
            {
                JSONArray rpc;
                // a single JSONArray argument is used as the rpc as is
                if (args.length == 1 && args[0] instanceof JSONArray)
                {
                    // A single JSONArray argument is used as it is rather than nested, so
                    // makePendingIntent(ctx, "push.ack", 5) and one passing ["push.ack",5] carry
                    // the same rpc.
                    rpc = (JSONArray) args[0];
                }
                else
                {
                    rpc = new JSONArray();
                    for (int i = 0; i < args.length; i++) {
                        rpc.put(args[i]);
                    }
                }
                Intent intent = new Intent(context, Service.class);
                // PendingIntent matching compares the action but not extras, so a unique action
                // keeps pending intents sharing request code 0 from replacing one another's "rpc"
                // extra.
                intent.setAction("pendingIntent/" + ++requestCount + "/" + System.currentTimeMillis());
                intent.putExtra("rpc", rpc.toString());
                return PendingIntent.getService(context, 0, intent, 0);
            }
            catch (Exception e)
            {
                AppLog.warn("unable to make intent for rpc " + Arrays.toString(args) + "; error=" + e.getMessage());
            }
            return null;
        }

        // opens AppActivity with the action, and the tag as the extra "tag"
        public static PendingIntent makeActionIntent(Context context, String action, String tag)
        {
            Intent intent = new Intent(context, AppActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(action);
            intent.putExtra("tag", tag);
            // The action may repeat, so the incremented request code keeps each pending intent
            // distinct.
            return PendingIntent.getActivity(context, ++requestCount, intent, 0);
        }

        public Service()
        {
            super("AppBridge.Service");
        }

        /**
         * Replaces the RPC bridge with a plain AppBridge tied to a new web view and loads the
         * page. After the given minutes the bridge field is cleared; for example, 5 minutes gives
         * a delay of 300000 ms. The replacement is not a Bridge, so it has no js_stealth.
         */
        boolean startStealth(int minutes)
        {
            AppLog.info("bridge stealth webview " + minutes);
            this.webView = new AppWebView(this);
            // Releases the previous bridge's feature objects before they are replaced.
            this.bridge.release();
            this.bridge = new AppBridge(this, this.webView);
            this.webView.loadPage("https://app.example");
            // on the main looper: this service's worker looper quits once the intent is handled
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.info("push destroying bridge/web");
                    bridge = null;
                }
            }, minutes * 1000 * 60);
            return true;
        }

        @Override
        public void onCreate()
        {
            super.onCreate();
            // The Bridge subclass adds js_stealth to what RPCs can reach; there is no web view.
            this.bridge = new Bridge(this, null);
        }

        @Override
        public void onDestroy()
        {
            this.bridge.release();
            this.bridge = null;
            super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
            try
            {
                String str = intent.getStringExtra("rpc");
                // The "rpc" extra is the JSON text written by makePendingIntent, parsed back into
                // call's array form.
                Object result = this.bridge.call(new JSONArray(str));
                AppLog.info("bridge rpc=" + str + " result=" + result);
            }
            catch (Exception e)
            {
                AppLog.logError("AppBridge.onHandleIntent error", e);
            }
            // Runs after the try so a wake lock taken by a WakefulBroadcastReceiver is released
            // whether or not the RPC failed.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }

        /**
         * An inner class, so js_stealth can reach the enclosing service's startStealth.
         */
        class Bridge extends AppBridge {
            public Bridge(Context context, AppWebView webView) {
                super(context, webView);
            }

            public boolean js_stealth(int minutes) {
                return startStealth(minutes);
            }
        }
    }

}
