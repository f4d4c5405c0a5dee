// Stand-in for the Facebook SDK's AccessToken: the current sign-in made on the device by the
// LoginManager stand-in.
package com.facebook;

import java.util.Date;
import java.util.Set;

/**
 * Holds the current token in a static field only, unlike the SDK, which also caches it.
 */
public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final Date expires;
    private final Set<String> permissions;

    public AccessToken(String token, Date expires, Set<String> permissions) {
        this.token = token;
        this.expires = expires;
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return token;
    }
}
