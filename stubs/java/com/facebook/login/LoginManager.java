// Stand-in for the Facebook SDK's LoginManager, a sign-in service: signs in on the device, making a
// current AccessToken with a new token string, an expiry and the asked permissions, and answers the
// registered callback.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class LoginManager {
    private static final long VALIDITY = 60L * 24 * 60 * 60 * 1000; // 60 days
    private static final LoginManager instance = new LoginManager();

    private final SecureRandom random = new SecureRandom();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        login(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        login(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Answers the callback within this call; the SDK answers later, through
     * CallbackManager.onActivityResult.
     */
    private void login(Collection<String> permissions) {
        String token = "EAA" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        AccessToken accessToken = new AccessToken(token, new Date(System.currentTimeMillis() + VALIDITY), new HashSet<String>(permissions));
        AccessToken.setCurrentAccessToken(accessToken);
        if (callback != null) {
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
