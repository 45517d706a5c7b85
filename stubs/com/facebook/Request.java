/*
 * Stand-in for the Facebook SDK 3 (not rebuilt: a sign-in and posting service): a graph request
 * that completes without a server; it fails only when its session is not open.
 */
package com.facebook;

import android.os.Bundle;

public class Request {
    private final Session mSession;
    final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mCallback = callback;
    }

    Response send() {
        return new Response(mSession != null && mSession.isOpened() ? null
                : new FacebookRequestError("Session is not open."));
    }

    public interface Callback {
        void onCompleted(Response response);
    }
}
