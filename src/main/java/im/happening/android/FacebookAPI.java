/*
 * Bridges Facebook SDK login, the access token and app event logging to the web view as
 * "facebook". Below Ice Cream Sandwich MR1 the constructor does nothing, which leaves bridge null
 * so the lifecycle hooks skip their work. Otherwise it exposes the object and, for an AppActivity,
 * initializes the SDK and creates the CallbackManager. The activity must forward onActivityResult
 * so that login results reach the callback registered by js_onToken, and onResume and onPause
 * switch app event tracking on and off.
 */
package im.happening.android;

import android.content.Intent;
import android.os.Build;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAPI {
	AppBridge bridge;
	AppEventsLogger eventsLogger;
	CallbackManager callbackManager;
	
	public FacebookAPI(AppBridge bridge) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			AppLog.info("facebook pre-ice-cream-sandwich");
		} else {
			this.bridge = bridge;
			this.bridge.expose("facebook", this);
			
			if (this.bridge.context instanceof AppActivity) {
				AppLog.info("facebook init");
				FacebookSdk.sdkInitialize(this.bridge.context.getApplicationContext());
				callbackManager = CallbackManager.Factory.create();
			}
		}
	}
	
	public void release() {
		
	}
	
	
	/**
	 * Returns false when no CallbackManager was created, which tells the caller the result was not
	 * handled.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return callbackManager == null ? false : callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	
	public void onResume() {
		if (bridge != null) {
			AppLog.info("facebook resume");
			AppEventsLogger.activateApp(bridge.context, "YOUR_FACEBOOK_APP_ID");
		}
	}
	
	
	public void onPause() {
		if (bridge != null) {
			AppLog.info("facebook pause");
			AppEventsLogger.deactivateApp(bridge.context, "YOUR_FACEBOOK_APP_ID");
		}
	}
	
	
	/**
	 * Returns null when there is no current token. Otherwise it returns the token text, the expiry
	 * in epoch milliseconds and the granted permissions.
	 */
	public JSONObject js_getCurrent() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		JSONObject data = null;
		
		if (token != null) {
			data = new JSONObject();
			try {
				data.put("token", token.getToken());
				data.put("expires", token.getExpires().getTime());
				data.put("permissions", new JSONArray(token.getPermissions()));
			} catch (JSONException e) {}
		}
		return data;
	}
	
	
	/**
	 * The logger is created on first use and then shared by both js_log overloads.
	 */
	public void js_log(String eventName) {
		if (eventsLogger == null)
			eventsLogger = AppEventsLogger.newLogger(bridge.context, "YOUR_FACEBOOK_APP_ID");
		
		eventsLogger.logEvent(eventName);
	}
	
	
	public void js_log(String eventName, double val) {
		if (eventsLogger == null)
			eventsLogger = AppEventsLogger.newLogger(bridge.context, "YOUR_FACEBOOK_APP_ID");
		
		eventsLogger.logEvent(eventName, val);
	}
	
	
	public void js_login(JSONObject options) {
		AppLog.info("facebook.login");
		
		boolean publish = options.optBoolean("publish");
		JSONArray permissions = options.optJSONArray("permissions");
		Set perms = new HashSet();
		
		// A missing "permissions" array gives an empty set, and duplicate permissions collapse
		// into one entry.
		for (int ii = 0; ii < (permissions == null ? 0 : permissions.length()); ii++)
			perms.add(permissions.optString(ii));
		
		// The "publish" flag chooses the publish-permission login over the read-permission one.
		// Both cast the context to AppActivity.
		if (publish) {
			LoginManager.getInstance().logInWithPublishPermissions((AppActivity)bridge.context, perms);
		} else {
			LoginManager.getInstance().logInWithReadPermissions((AppActivity)bridge.context, perms);
		}
	}
	
	
	public void js_logout() {
		AppLog.info("facebook.logout");
		LoginManager.getInstance().logOut();
	}
	
	
	public void js_onToken(final AppWebView.JsFunction callback) {
		// The callback gets null on cancel, false plus the message on error, and the access token
		// plus false on success.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override public void onCancel() {
				AppLog.info("facebook token cancel");
				callback.call((String)null);
			}

			@Override public void onError(FacebookException exception) {
				AppLog.info("facebook token error");
				callback.call(false, exception.getMessage());
			}

			@Override public void onSuccess(LoginResult result) {
				AppLog.info("facebook token success");
				callback.call(result.getAccessToken(), false);
			}
		});
	}
}
