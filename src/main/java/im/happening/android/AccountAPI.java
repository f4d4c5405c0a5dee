/*
 * Exposes account operations to the page under the name "account". js_list returns the names of
 * accounts of a type, "com.google" by default. js_authToken looks up the named account, asks
 * AccountManager for a token and reports through the JsFunction. A failure is reported as false
 * plus a message; success passes the token alone. When the token needs user interaction and
 * interact is true, it runs the returned intent via AppActivity.startForResult and then retries
 * without interaction.
 */
package im.happening.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;

import im.happening.android.AppWebView.JsFunction;

import java.util.ArrayList;
import java.util.List;

public class AccountAPI {

AppBridge bridge;

public AccountAPI(AppBridge bridge) {
	this.bridge = bridge;
	bridge.expose("account", this);
}
public void release() {
}

public void js_authToken(final String accountType, final String accountName, final String tokenType, final boolean interact, final JsFunction callback) {
	AppLog.info("account.authToken " + accountType + ", " + accountName + ", " + tokenType + ", " + interact);

	AccountManager manager = AccountManager.get(bridge.context);
	Account account     = null;
	Account[] accounts  = manager.getAccountsByType(accountType);
	// There is no break, so when two accounts share the name, the last one wins.
	for (int i=0; i < accounts.length; i++) {
		if (accounts[i].name.equals(accountName)) {
			AppLog.debug("account.authToken; found account " + accountName);
			account = accounts[i];
		}
	}

	if (account == null) {
		AppLog.error("account.authToken; no such account " + accountName);
		callback.call(false, "no such account");
	} else {
		// Passing false means an auth failure posts no notification. The null handler makes
		// AccountManager run the callback on the main thread.
		manager.getAuthToken(account, tokenType, false, new AccountManagerCallback() {
			public void run(AccountManagerFuture future) {
				AppLog.debug("account.authToken; callback fired");
				try {
					Bundle result = (Bundle)future.getResult();
					if (result.containsKey(AccountManager.KEY_INTENT) && interact) {
						AppLog.info("account.authToken; firing key_intent activity");
						final Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
						// Clearing FLAG_ACTIVITY_NEW_TASK lets startActivityForResult deliver the
						// real result back rather than canceling at launch.
						intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);

						if (!(bridge.context instanceof AppActivity)) {
							AppLog.info("account.authToken no AppActivity");
							callback.call(false, "no activity");
						} else {
							((AppActivity)bridge.context).startForResult(intent, new AppActivity.ActivityResultHandler() {
								public void onResult(int res, Intent data) {
									AppLog.debug("account.authToken got result");
									// The retry passes interact as false, so it never prompts a
									// second time; it ends with either a token or "interaction
									// required".
									js_authToken(accountType, accountName, tokenType, false, callback);
								}
							});
						}
					} else if (result.containsKey(AccountManager.KEY_INTENT)) {
						AppLog.info("account.authToken needs interaction");
						callback.call(false, "interaction required");
					} else {
						AppLog.info("account.authToken got token");
						callback.call(result.getString(AccountManager.KEY_AUTHTOKEN));
					}
				} catch (Exception x) {
					AppLog.logError("account.authToken error", x);
					callback.call(false, x.getMessage());
				}
			}
		}, null);
	}
}

public List js_list() {
	return js_list("com.google");
}

public List js_list(String type) {
	AppLog.info("account.list " + type);
	Account[] accounts = AccountManager.get(bridge.context).getAccountsByType(type);
	List al = new ArrayList();
	for (int i = 0; i < accounts.length; i++) {
		al.add(accounts[i].name);
	}
	return al;
}

}
