/*
 * Handles push messaging, server pings and system notifications for the app. A static broadcast
 * receiver reacts to GCM messages, registration results, boot, package replacement and a
 * half-hourly alarm. The boot, update and ping paths end in send, which posts an rpc name, plus
 * any other bundle entries as JSON, to the push server on a background task. The request uses the
 * registration token kept in the private "push" preferences: getToken reads it or registers with
 * GCM and stores it, and clearToken drops it so the next lookup registers again. An instance
 * exposed to the bridge as "push" offers js_ methods that trigger sends, re-register, and post,
 * replace or cancel notifications keyed by tag with id 0.
 */
package im.happening.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Base64;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushAPI {

    /**
     * Static so the system can create it from a manifest broadcast. As a WakefulBroadcastReceiver
     * it can hold a wake lock while handing GCM messages on to the service.
     */
    public static class Receiver extends WakefulBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // GCM data messages arrive with this action. Only type "gcm" is acted on; any other
            // message type is just logged.
            if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {

                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                String msgType = gcm.getMessageType(intent);

                if ("gcm".equals(msgType)) {
                    if(AppActivity.instance != null && AppActivity.instance.state > 0) {
                        AppLog.debug("ignoring, because app activity is running");
                    } else {

                        // make sure it goes to our service
                        intent.setClass(context, AppBridge.Service.class);

                        AppLog.debug("handing off to service intent=" + intent);
                        // startWakefulService takes a wake lock tied to the intent. The class set
                        // just above makes it start the bridge service instead of this receiver.
                        Receiver.startWakefulService(context, intent);
                    }

                } else {
                    AppLog.warn("push got message type=" + msgType);
                }

                // The result code is set on every RECEIVE branch, whether the message was
                // forwarded, ignored or only logged.
                setResultCode(Activity.RESULT_OK);

            } else if("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
                // for 2.2
                String id = intent.getExtras().getString("registration_id");
                AppLog.info("push android2.2 registration; id=" + id);
                // Older platforms report the registration id through this broadcast. A null id
                // leaves any stored token untouched.
                if(id != null) {
                    final SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = prefs.edit();
                    e.putString("token", id);
                    e.commit();
                }
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                AppLog.info("boot");

                // The token is cleared on boot and on package replacement. The send below then
                // calls getToken, which registers with GCM again and stores the new id before the
                // URL is built.
                clearToken(context);

                Bundle bundle = new Bundle();
                bundle.putString("rpc", "boot");
                send(context, bundle);

                // Alarms do not survive a reboot, so the half-hourly ping alarm is reinstalled
                // here. The package-replaced branch does not reinstall it.
                installAlarm(context);

            } else if(Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                AppLog.info("package replaced");

                clearToken(context);

                Bundle bundle = new Bundle();
                bundle.putString("rpc", "update");
                send(context, bundle);

            } else if("ping".equals(action)) {
                AppLog.info("ping");
                Bundle bundle = new Bundle();
                bundle.putString("rpc", "ping");
                send(context, bundle);
            }

        }
    }


    /**
     * Supplies the context used for preferences, notifications and sends.
     */
    AppBridge bridge;

    public PushAPI(AppBridge b) {
        bridge = b;
        bridge.expose("push", this);


        // HttpResponseCache exists from API 14. It is looked up and installed by reflection, so
        // older versions never link against it. Once installed, the iconUrl fetches in js_notify
        // can be served from this disk cache.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {

                // enable http cache for 10mb
                File cacheDir = new File(bridge.context.getCacheDir(), "http");

                Class<?> cls = Class.forName("android.net.http.HttpResponseCache");
                Method m = cls.getMethod("install", new Class[]{File.class, long.class});
                // The size is 10 * 1024 * 1024 = 10485760 bytes, passed as the long that install
                // expects.
                m.invoke(null, cacheDir, (long) 10 * 1024 * 1024);
            } catch(Exception e) {
                AppLog.logWarn("PushApi.constructor failed to install httpcache", e);
            }

        } else {
            AppLog.info("PushApi.constructor not installing httpcache, no support");
        }
    }

    /**
     * Flushes the installed cache so buffered entries reach the filesystem. If no cache was
     * installed, nothing happens.
     */
    public void deinit() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            try {

                // flush the http cache
                HttpResponseCache cache = HttpResponseCache.getInstalled();
                if(cache != null) {
                    cache.flush();
                }
            } catch(Exception e) {
                AppLog.warn("PushApi.deinit failed to flush cache");
            }

        } else {
            AppLog.info("PushApi.deinit did not flush httpcache, no support");
        }
    }

    static AtomicInteger nextId = new AtomicInteger();

    /**
     * The work runs on an AsyncTask because broadcast receivers run on the main thread, where
     * network access is refused. The caller's bundle is changed: its "rpc" entry is removed and
     * the rest becomes the JSON body.
     */
    public static void send(final Context context, final Bundle bundle) {

        // call from gcm broadcastreceiver, so do async.

        new AsyncTask<Void,Void,Void>() {

            protected Void sendRequest(Void... params) {
                try {
                    String rpc= bundle.getString("rpc");
                    bundle.remove("rpc");

                    // The path is the token, then the optional rpc; for example, token abc with
                    // rpc "ping" gives .../android/abc/ping. getToken may block on GCM
                    // registration. Its IOException skips the retry loop and lands in the outer
                    // catch.
                    URL url = new URL("https://push.example/push/android/" + getToken(context) + (rpc != null ? "/" + rpc : ""));

                    AppLog.debug("push send url=" + url.toString());

                    Util.init();

                    // There are up to three attempts, with no delay between them. Each failure
                    // decrements the counter, and a successful read breaks out.
                    int attempts = 3;

                    while(attempts > 0) {
                        HttpURLConnection conn = null;
                        try {

                            conn = (HttpURLConnection)url.openConnection();
                            conn.setAllowUserInteraction(false);
                            conn.setUseCaches(false);
                            conn.setConnectTimeout(1000 * 10);    // 10s connect timeout
                            // Inserts an app marker right after the first "(" of the platform
                            // agent string.
                            conn.setRequestProperty("User-Agent", System.getProperty("http.agent").replaceFirst("\\(", "(snappshell/391; "));
                            conn.setRequestProperty("Accept-Charset", "utf-8");
                            conn.setRequestMethod("POST");

                            // When the bundle held only "rpc", it is empty by now and the POST
                            // goes out with no body.
                            if(bundle.size() > 0) {
                                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                                conn.setDoOutput(true);
                                JSONObject o = new JSONObject();
                                for(String key : bundle.keySet()) {
                                    try {
                                        o.put(key, bundle.get(key));
                                    } catch (org.json.JSONException e) {
                                        // doesn't happen
                                    }
                                }
                                // getBytes uses the platform default charset, which is UTF-8 on
                                // Android. This matches the Content-Type header.
                                conn.getOutputStream().write(o.toString().getBytes());
                            }

                            // The inner catch handles this exception, so a non-200 reply counts as
                            // one failed attempt.
                            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new RuntimeException("http" + conn.getResponseCode());

                            // read response
                            InputStream r = conn.getInputStream();
                            byte[] buf = new byte[4096];
                            StringBuilder response = new StringBuilder();
                            while(true) {
                                int n = r.read(buf);
                                if(n < 0) break;
                                // The body is read to the end only so it can be logged.
                                response.append(new String(buf, 0, n));
                            }
                            AppLog.debug("response=" + response.toString());

                            break;

                        } catch (Exception e) {

                            AppLog.logWarn("push http error, attempts=" + attempts, e);
                            attempts --;
                        } finally {
                            // releases the request and response streams with the socket
                            if (conn != null) conn.disconnect();
                        }
                    }

                } catch (Exception e) {

                    AppLog.logWarn("push send error", e);
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Only delegates; sendRequest is a plain method, not an AsyncTask override.
                return sendRequest(voids);
            }

        }.execute(null, null, null);
    }


    /**
     * commit is synchronous, so a getToken call right after this sees no token and registers
     * again.
     */
    public static void clearToken(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.remove("token");
        e.commit();
    }

    /**
     * Returns the cached token, or makes a blocking GCM register call and stores the result, so it
     * must run off the main thread. If registration fails it throws IOException, and nothing is
     * stored.
     */
    public static String getToken(Context context) throws IOException {

        final SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);

        String id = prefs.getString("token", null);

        if(id == null) {

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            id = gcm.register("YOUR_GCM_SENDER_ID"); // google api console project number

            AppLog.info("push register token=" + id);

            // save the id.
            SharedPreferences.Editor e = prefs.edit();
            e.putString("token", id);
            e.commit();
        }

        return id;

    }

    /**
     * ELAPSED_REALTIME_WAKEUP wakes the device, and the inexact repeat lets the system batch
     * deliveries. The first alarm fires 1000*60*30 = 1800000 ms from now, then about every half
     * hour. The PendingIntent and its intent are the same on every call, so reinstalling replaces
     * the earlier alarm rather than adding another.
     */
    public static void installAlarm(Context context) {

        AppLog.info("installAlarm");

        // check the alarm every half hour.
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000 * 60 * 30,
                AlarmManager.INTERVAL_HALF_HOUR,
                PendingIntent.getBroadcast(context, 0, new Intent("ping", null, context, Receiver.class), 0)
        );
    }

    /**
     * Sends the rpc named by script, such as "ping", with no JSON body.
     */
    public void js_send(String s) {
        Bundle b = new Bundle();
        b.putString("rpc", s);
        send(bridge.context, b);
    }

    /**
     * Forces a new registration on a background thread. The callback gets either the token, or
     * false plus the error message.
     */
    public void js_register(final AppWebView.JsFunction cb) {

        new AsyncTask<Void,Void,Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                AppLog.info("push register " + cb);

                // just get in front of it
                clearToken(bridge.context);

                // this will implicitly refresh token
                try {
                    // Clearing the token first makes getToken skip any cached value and register
                    // again.
                    cb.call(getToken(bridge.context));
                } catch (IOException e) {
                    cb.call(false, e.getMessage());
                }

                return null;
            }

        }.execute(null, null, null);
    }

    /**
     * Builds one notification from optional JSON fields and posts it under its tag with id 0, so
     * posting the same tag again replaces it. Missing string fields stay unset, and values of zero
     * or below for number, priority or when are ignored.
     */
    public void js_notify(JSONObject o) {

        NotificationManager mgr = (NotificationManager)bridge.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(mgr == null) {
            AppLog.warn("no notification manager");
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(bridge.context);

        // A missing tag becomes "", so all untagged notifications share one slot and replace each
        // other.
        String tag = o.optString("tag", "");

        String title = o.optString("title", null);
        if(title != null)
            builder.setContentTitle(title);

        String ticker = o.optString("ticker", null);
        if(ticker != null)
            builder.setTicker(ticker);

        String text = o.optString("text", null);
        if(text != null) {
            builder.setContentText(text);
            // BigTextStyle shows the full text when expanded. An "expanded" field below replaces
            // it with InboxStyle.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }

        String expanded = o.optString("expanded", null);
        if(expanded != null) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            if(title != null)
                style.setBigContentTitle(title);

            String[] lines = expanded.split("\n");

            if(lines != null && lines.length > 0) {
                // Shows at most 7 lines. For example, 10 lines show the first 7 with the summary
                // "+3 more".
                for(int i = 0; i < lines.length && i < 7; i ++) {
                    style.addLine(lines[i]);
                }

                // this should be automatic...
                if(lines.length > 7) style.setSummaryText("+" + (lines.length-7) + " more");

                builder.setStyle(style);
            }
        }

        String sub = o.optString("sub", null);
        if(sub != null) builder.setSubText(sub);

        String info = o.optString("info", null);
        if(info != null) builder.setContentInfo(info);

        int number = o.optInt("number", 0);
        if(number > 0) builder.setNumber(number);

        int priority = o.optInt("priority", 0);
        if(priority > 0) builder.setPriority(priority);

        long when = o.optLong("when", 0);
        if(when > 0) builder.setWhen(when);

        if(o.optBoolean("chrono", false)) builder.setUsesChronometer(true);

        // lights

        int deflts = 0;

        // 1 (the default) uses the system lights and 0 uses none. Any other value is taken as an
        // ARGB color, with on/off times in ms that default to 100 and 900.
        int led = o.optInt("led", 1);
        if(led == 1) {
            // default
            deflts |= Notification.DEFAULT_LIGHTS;
        } else if(led == 0) {
            // ignore
        } else {
            builder.setLights(led, o.optInt("ledOn", 100), o.optInt("ledOff", 900));
        }

        // sounds
        String sound = o.optString("sound", "auto");
        // "auto" uses the default sound and "no" plays none. Anything else is parsed as a sound
        // URI.
        if(sound.equals("auto")) {
            deflts |= Notification.DEFAULT_SOUND;
        } else if(sound.equals("no")) {
        } else {
            builder.setSound(Uri.parse(sound));
        }

        // vibration
        String vibrate = o.optString("vibrate", "auto");
        // "yes" uses a pattern with no initial delay and three 250 ms buzzes separated by 250 ms
        // pauses. Any value other than "auto" or "yes" means no vibration.
        if(vibrate.equals("auto")) {
            deflts |= Notification.DEFAULT_VIBRATE;
        } else if(vibrate.equals("yes")) {
            builder.setVibrate(new long[]{ 0, 250, 250, 250, 250, 250});
        } else {
            // no vibrate
        }

        // The defaults collected above are applied in one call, because setDefaults replaces
        // whatever was set before.
        builder.setDefaults(deflts);

        // always use this for now
        builder.setSmallIcon(R.drawable.notify);

        // large icon
        String icon = o.optString("icon", "");
        if(icon.length() > 0) {
            try {
                // The icon is base64 image data. A malformed string throws and is caught below,
                // while bytes that are not an image give a null bitmap.
                byte[] bytes = Base64.decode(icon, Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                builder.setLargeIcon(bmp);
            } catch(Exception e) {
                AppLog.warn("decode icon error=" + e.toString());
            }
        }

        // intents
        try {
            // The dismiss and tap arrays become pending intents through the service. If a field is
            // missing or not an array, getJSONArray throws, and a generic "notify" action carrying
            // the tag is used instead.
            builder.setDeleteIntent(AppBridge.Service.makePendingIntent(bridge.context, o.getJSONArray("dismiss")));
        } catch(JSONException e) {
            builder.setDeleteIntent(AppBridge.Service.makeActionIntent(bridge.context, "notify", tag));
        }
        try {
            builder.setContentIntent(AppBridge.Service.makePendingIntent(bridge.context, o.getJSONArray("tap")));
        } catch(JSONException e) {
            builder.setContentIntent(AppBridge.Service.makeActionIntent(bridge.context, "notify", tag));
        }

        // use the cached icon if there is one, else fetch it asynchronously
        String iconUrl = o.optString("iconUrl", null);
        // The request first tries the HTTP cache only; a cache miss makes getInputStream throw. A
        // hit replaces any base64 icon set above.
        if(iconUrl != null) {

            boolean cached = false;

            try {
                HttpURLConnection conn = (HttpURLConnection)new URL(iconUrl).openConnection();
                conn.addRequestProperty("Cache-Control", "only-if-cached");
                conn.setUseCaches(true);
                conn.setDefaultUseCaches(true);
                conn.setConnectTimeout(1000 * 30);
                conn.setReadTimeout(1000 * 30);

                InputStream r = conn.getInputStream();
                builder.setLargeIcon(BitmapFactory.decodeStream(r));
                cached = true;
                r.close();
                conn.disconnect();

            } catch(Exception e) {
                // icon not found in cache
                AppLog.warn("PushApi.notify icon not found in cache: " + iconUrl);
            }

            // On a cache miss the notification is still posted below without this icon. The
            // background task then downloads it, which also fills the cache, and reposts with the
            // same tag and id so the notification updates in place. The task reuses this same
            // builder.
            if(!cached) {

                new AsyncTask<String,Void,Void>() {

                    @Override
                    protected Void doInBackground(String... params) {

                        try {
                            long start = Calendar.getInstance().getTimeInMillis();

                            // Matches the order given to execute below: tag first, then iconUrl.
                            String tag = params[0];
                            String iconUrl = params[1];

                            HttpURLConnection conn = (HttpURLConnection)new URL(iconUrl).openConnection();
                            conn.setUseCaches(true);
                            conn.setDefaultUseCaches(true);
                            conn.setConnectTimeout(1000 * 30);
                            conn.setReadTimeout(1000 * 30);

                            InputStream r = conn.getInputStream();
                            Bitmap bmp = BitmapFactory.decodeStream(r);

                            if(builder == null) {
                                AppLog.warn("No builder found!");
                            } else {

                                builder.setLargeIcon(bmp);
                                Notification notification = builder.build();

                                // notify using the same id (=tag) to just update the existing notification
                                mgr.notify(tag, 0, notification);

                                AppLog.info("PushApi.notify added icon async, took " + (Calendar.getInstance().getTimeInMillis() - start) + "ms: " + iconUrl);

                                r.close();
                                conn.disconnect();
                            }
                        } catch(Exception e) {
                            AppLog.logError("PushAPI.notify failed to get icon: " + params[1], e);
                        }

                        return null;
                    }

                }.execute(tag, iconUrl);
            }

        }

        // notify using the same id (=tag) to just update the existing notification

        Notification notification = builder.build();
        // This post happens on every path, before any background icon download finishes.
        mgr.notify(tag, 0, notification);

        AppLog.info("PushApi.notify tag=" + tag + " notification=" + notification.toString());

    }

    /**
     * An array replaces the whole set: cancelAll removes this app's notifications, then each
     * object is posted in order. An element that is not an object throws and ends the loop, and
     * the entries before it stay posted.
     */
    public void js_notify(JSONArray notifications) {

        NotificationManager mgr = (NotificationManager)bridge.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(mgr == null) {
            AppLog.warn("no notification manager");
            return;
        }

        // an array is the full list, so clear the existing ones before adding.

        AppLog.debug("notify " + notifications);

        mgr.cancelAll();

        try {
            for(int i = 0; i < notifications.length(); i ++) {
                js_notify(notifications.getJSONObject(i));
            }

        } catch(Exception e) {
            AppLog.logError("notifications error", e);
        }

    }

    /**
     * Cancels using the same tag and id 0 that js_notify posts with.
     */
    public void js_notify(String tag) {

        NotificationManager mgr = (NotificationManager)bridge.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(mgr == null) {
            AppLog.warn("PushApi.notify no notification manager");
            return;
        }

        // clear given notification
        mgr.cancel(tag, 0);

    }

}
