/*
 * Hosts the app's web view, creates the Bridge and forwards every incoming intent to the page via
 * bridge.dispatchIntent. That covers the launch intent, new intents, unclaimed activity results
 * and install referrers. The state value (-1 suspended, 0 destroyed, 1 background, 2 foreground)
 * is reported to the JS listener set through js_onState. Pausing schedules the suspender, which
 * pauses web timers after five minutes; resuming cancels it and restarts them. Activity results go
 * first to handlers registered with startForResult, then to bridge.facebook, and otherwise to the
 * page.
 */
package im.happening.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import im.happening.android.AppWebView.JsFunction;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppActivity extends FragmentActivity {

public static AppActivity instance;

public AppBridge bridge;
public AppWebView webView;
public Handler handler;
public int state;

JsFunction stateListener;
JsFunction buttonListener;

public final int requestBase = 391;

public interface ActivityResultHandler {
	void onResult(int res, Intent data);
}

Map<Integer, ActivityResultHandler> pendingResults = new HashMap<Integer, ActivityResultHandler>();

/** handy helper */
public static SharedPreferences getAppPrefs(Context context) {
	return context.getSharedPreferences( "snapp", Context.MODE_PRIVATE);
}

public void startForResult(Intent intent, ActivityResultHandler handler) {
	// Masking to the low 16 bits keeps the code within the range FragmentActivity accepts; e.g. a
	// hashCode of 0x12345678 gives 0x5678 (22136). Two handlers with the same low bits share a
	// key, and the later one replaces the earlier in pendingResults.
	int code = handler.hashCode() & 0xffff; // truncate
	pendingResults.put(code, handler);
	startActivityForResult(intent, code);
}

void deleteRecursive(File f) {
	// Children go first because a directory must be empty before delete can remove it.
	if (f.isDirectory())
		for (File c : f.listFiles())
		deleteRecursive(c);
	f.delete();
}

public void onActivityResult(int req, int res, Intent data) {
	AppLog.debug("onActivityResult req=" + req + " res=" + res + " data=" + data);

	// Uses remove rather than get, so each registered handler runs at most once.
	ActivityResultHandler handler = pendingResults.remove(req);
	if (handler != null) {
		handler.onResult(res, data);
	} else if (bridge.facebook.onActivityResult(req, res, data)) { // facebook managed result
		return;
	} else {
		// Results without data still reach the page, as an empty intent carrying the request and
		// result codes as extras.
		if (data == null) {
			data = new Intent();
		}
		data.putExtra("_activity", req);
		data.putExtra("_res", res);
		bridge.dispatchIntent(data);
	}
}

public void onConfigurationChanged(Configuration c) {
	AppLog.debug("config change");
	super.onConfigurationChanged(c);
}

public void onCreate(Bundle savedInstanceState) {
	// Set first so that ReferrerReceiver can dispatch to this instance while it is alive.
	AppActivity.instance = this;
	AppLog.init(this);
	super.onCreate(savedInstanceState);
	AppLog.info("app create");
	this.state = 1;

	handler = new Handler();
	webView = new AppWebView(this);
	bridge = new Bridge(this, this, webView);
	webView.loadPage("https://app.example");

	webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		// The view stays invisible until the page calls js_splash, which fades it in.
		webView.setAlpha(0);
	}
	setContentView(webView);

	PushAPI.installAlarm(this);

	// ReferrerReceiver writes this value when no activity was running. It is removed after
	// dispatch so it is delivered only once.
	String installReferrer = AppActivity.getAppPrefs(this).getString("installReferrer", "");
	if (installReferrer.length() > 0) {
		AppLog.info("installReferrer=" + installReferrer);
		Intent referrerIntent = new Intent("com.android.vending.INSTALL_REFERRER");
		referrerIntent.putExtra("referrer", installReferrer);
		bridge.dispatchIntent(referrerIntent);
		AppActivity.getAppPrefs(this).edit().remove("installReferrer").commit();
	}

	Intent intent = getIntent();
	if (intent != null) {
		AppLog.info("app create intent: " + intent);
		bridge.dispatchIntent(intent);
	}
}

private Runnable suspender = new Runnable() {
	public void run() {
		AppLog.info("app suspend");
		state = -1;
		if (stateListener != null)
			stateListener.call(state);
		if (webView != null)
			webView.pauseTimers();
	}
};

@Override
public void onDestroy() {
	AppLog.info("app destroy");
	this.state = 0;
	if (stateListener != null)
		stateListener.call(state);

	bridge.release();

	// The suspender is canceled before the web view is destroyed and nulled; it also null-checks
	// webView.
	handler.removeCallbacks(suspender);
	webView.destroy();
	webView = null;
	super.onDestroy();

	AppLog.persistLog();
	// Clearing this makes ReferrerReceiver store referrers in preferences instead of dispatching
	// to a destroyed instance.
	AppActivity.instance = null;

	// clear web
	deleteRecursive(new File(bridge.context.getFilesDir(), "omnicache"));
}

public boolean onKeyUp(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
		if (buttonListener != null)
			buttonListener.call((keyCode == KeyEvent.KEYCODE_MENU) ? "menu" : "back");
		// Returns true even when no listener is set, so the default handling of menu and back is
		// skipped in onKeyUp.
		return true;
	}
	return super.onKeyUp(keyCode, event);
}

@Override
public void onNewIntent(Intent intent) {
	AppLog.info("onNewIntent");
	bridge.dispatchIntent(intent);
}

@Override
public void onPause() {
	AppLog.info("app pause");
	state = 1;
	if (stateListener != null)
		stateListener.call(state);

	AppLog.debug("scheduling suspender");
	// This is 300000 ms. onResume removes it, so suspension happens only after five uninterrupted
	// minutes paused.
	handler.postDelayed(suspender, 1000 * 60 * 5); // 5 mins to suspend

	bridge.facebook.onPause();
	super.onPause();
}

public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch (requestCode) {
		case 1:
			// Only request code 1 is forwarded, one call per permission, paired by index with its
			// grant result.
			for (int i=0; i<permissions.length; i++) {
				bridge.onPermissionResult(permissions[i], grantResults[i]);
			}
			break;

		default:
		break;
	}
}

@Override
public void onResume() {
	super.onResume();
	AppLog.info("app resume");
	bridge.facebook.onResume();

	handler.removeCallbacks(suspender);
	// Undoes the suspender's pauseTimers in case it already ran.
	webView.resumeTimers();
	state = 2;
	if (stateListener != null)
		stateListener.call(state);
}

/**** bridge ****/

class Bridge extends AppBridge {
	final AppActivity activity;
	public Bridge(AppActivity activity, Context context, AppWebView webView) {
		super(context, webView);
		this.activity = activity;
	}
	public void js_exit() {
		js_exit(false);
	}

	public void js_exit(final boolean finish) {
		AppLog.info("exit; " + finish);
		if (!finish) {
			// moveTaskToBack keeps the activity alive in the background, in state 1, while finish
			// destroys it.
			activity.moveTaskToBack(false);
		} else {
			activity.finish();
		}
	}

	public void js_toast(final String str) {
		// runOnUiThread keeps the toast on the main thread whichever thread calls this method.
		activity.runOnUiThread(new Runnable() { public void run() { Toast.makeText(activity, str, Toast.LENGTH_LONG).show(); } });
	}

	public void js_lockOrientation(final int orientation) {
		AppLog.info("lockOrientation " + orientation);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (activity.getRequestedOrientation() != orientation) {
					activity.setRequestedOrientation(orientation);
				}
			}
		});
	}

	/*
	-1: suspended
	0: app destroyed
	1: app running in background  // can call js_exit to have app destroy itself
	2: app running in foreground
	*/
	public void js_onState(final JsFunction cb) {
		activity.stateListener = cb;
		// The new listener is called at once with the current state, so the page need not wait for
		// the next change.
		if (activity.stateListener != null)
			activity.stateListener.call(activity.state);
	}

	public void js_onButton(final JsFunction cb) {
		activity.buttonListener = cb;
	};

	public void js_splash() {
		AppLog.info("remove splash");
		activity.runOnUiThread(new Runnable() { public void run() {
			AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(150);
			// fillAfter keeps the final opacity after the animation ends. setAlpha(1) undoes the
			// alpha of 0 set in onCreate on the same API levels.
			fadeIn.setFillAfter(true);
			webView.startAnimation(fadeIn);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.setAlpha(1);
			}
		}});
	}

	public void js_splash(final String url) {
		js_splash();
	}

}

public static class ReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String ref = intent.getStringExtra("referrer");
		AppLog.info("ReferrerReceiver intent=" + intent + " ref=" + ref + " running=" + (AppActivity.instance != null));
		if (ref != null) {
			if (AppActivity.instance != null) {
				AppActivity.instance.bridge.dispatchIntent(intent);
			} else { // will pick up on next start in onCreate
				SharedPreferences.Editor editor = AppActivity.getAppPrefs(context).edit();
				editor.putString("installReferrer", ref);
				editor.commit();
			}
		}
	}
}

}  // end Activity
