/* Stand-in for the Facebook SDK 3 (not rebuilt: a sign-in and posting service). */
package com.facebook;

public class Response {
    private final FacebookRequestError mError;

    Response(FacebookRequestError error) {
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
