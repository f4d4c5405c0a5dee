package im.happening.android;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Arrays;

import org.json.JSONArray;

public class AppBridge$Service extends IntentService {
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
        rpc = (JSONArray) args[0];
      }
      else
      {
        rpc = new JSONArray();
        int count = args.length;
        for (int i = 0; i < count; i++) {
          rpc.put(args[i]);
        }
      }
      Intent intent = new Intent(context, AppBridge$Service.class);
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

  public AppBridge$Service()
  {
    super("AppBridge.Service");
  }

  boolean startStealth(int minutes)
  {
    AppLog.info("bridge stealth webview " + minutes);
    this.webView = new AppWebView(this);
    this.bridge = new AppBridge(this, this.webView);
    this.webView.load("https://app.example");
    new Handler().postDelayed(new AppBridge$Service$1(this), minutes * 1000 * 60);
    return true;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.bridge = new AppBridge$Service$Bridge(this, this, null);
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
      Object result = this.bridge.call(new JSONArray(str));
      AppLog.info("bridge rpc=" + str + " result=" + result);
    }
    catch (Exception e)
    {
      AppLog.logError("AppBridge.onHandleIntent error", e);
    }
    WakefulBroadcastReceiver.completeWakefulIntent(intent);
  }
}
