/* Stand-in for Google Play services (not rebuilt: a device-side sign-in service). */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
