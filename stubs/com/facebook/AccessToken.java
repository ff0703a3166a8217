// Stand-in for the Facebook SDK's AccessToken (com.facebook): the token the login stand-in
// (LoginManager) hands out for this device's profile. It lives as long as the process.
package com.facebook;

public class AccessToken {
    private static volatile AccessToken current;

    final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /** Tokens of this stand-in do not expire. */
    public boolean isExpired() {
        return false;
    }
}
