/*
 * Stand-in for the Facebook SDK 3 (not rebuilt: a sign-in and posting service): a session that
 * opens at once and grants the permissions it is asked for, telling its callback each time.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static Session sActive;
    private final List<String> mPermissions = new ArrayList<String>();
    private final StatusCallback mCallback;
    private SessionState mState = SessionState.CREATED;

    private Session(StatusCallback callback) {
        mCallback = callback;
    }

    public static Session getActiveSession() {
        return sActive;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        sActive = new Session(callback);
        sActive.setState(SessionState.OPENED);
        return sActive;
    }

    private void setState(SessionState state) {
        mState = state;
        if (mCallback != null) {
            mCallback.call(this, state, null);
        }
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    /**
     * The callback hears of the grant before this returns; the SDK reports it later, after its
     * login activity.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        mPermissions.addAll(request.mPermissions);
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /**
     * Always false, where the SDK's session takes its login result here.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> mPermissions;
        int mRequestCode;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = permissions;
        }

        public NewPermissionsRequest setRequestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }
    }
}
