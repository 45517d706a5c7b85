/*
 * Stand-in for Google Play services (not rebuilt: a device-side sign-in service): any account on
 * the device gets a bearer token made from its name and the scope; there is no sign-in server.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("no account");
        }
        return "token-" + Integer.toHexString((accountName + scope).hashCode());
    }

    public static void invalidateToken(Context context, String token) {
    }
}
