/*
 * Posts a text message with a fixed title, store link and picture to the signed-in user's Facebook
 * feed. shareMe is the entry point and is re-entered. With no open session it starts initFacebook,
 * whose status callback calls shareMe again once the session opens. With an open session that
 * lacks publish rights, it requests them. Only with both does it send the post asynchronously and
 * toast the outcome. isRequestingOpenSession, shared by the callback and shareMe, keeps a second
 * open request from starting while one is pending.
 */
package egw.estate;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

public class Facebook {
    private final static String TAG = "EGW.Facebook";
    private Activity activity;
    /**
     * Request code attached to the publish permission request.
     */
    private int activityCode;

    public Facebook(Activity activity, int activityCode) {
        this.activity = activity;
        this.activityCode = activityCode;
    }

    /**
     * Every entry must be granted before a post is sent, since containsAll checks them all.
     */
    private static final List<String> PERMISSIONS =
            Arrays.asList("publish_actions");


    // prevents performing the authorization request again while
    // another request to open the session is being waited for
    private boolean isRequestingOpenSession = false;

    /**
     * The login UI may be shown. Once the session opens, shareMe is called again with the same
     * message, until it is posted. A closed state or the post clears the guard; a later change of
     * the open session, or a refused permission (reported with an exception), posts nothing again.
     */
    private void initFacebook(final String message) {
        this.isRequestingOpenSession = true;
        Session.openActiveSession(this.activity, true, new Session.StatusCallback() {
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    if (isRequestingOpenSession && exception == null) {
                        shareMe(message);
                    }
                } else if (state.isClosed()) {
                    isRequestingOpenSession = false;
                }
            }
        });
    }

    private void requestPublishPermissions(Session session) {
        if (session != null) {
            Session.NewPermissionsRequest newPermissionsRequest
                    = new Session.NewPermissionsRequest(this.activity, PERMISSIONS)
                    .setRequestCode(activityCode);

            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    public void shareMe(final String message) {
        Session session = Session.getActiveSession();

        if (session == null) {
            this.initFacebook(message);
        } else if (!session.isOpened()) {
            // An open request is already pending, so this call does nothing and its message is
            // dropped; the pending callback shares the earlier message instead.
            if (!this.isRequestingOpenSession) {
                this.initFacebook(message);
            }
        } else {

            List<String> permissions = session.getPermissions();

            if (!permissions.containsAll(PERMISSIONS)) {

                // Returns without posting; the message goes out only on a later shareMe call made
                // after the permission is granted.
                this.requestPublishPermissions(session);

            } else {
                // Cleared before the request is sent, so the open-session callback won't call
                // shareMe again even if this post fails.
                this.isRequestingOpenSession = false;
                Bundle postParams = new Bundle();
                postParams.putString("name", "EGW Writings for Android");
                postParams.putString("message", message);
                postParams.putString("link", "https://play.google.com/store/apps/details?id="
                        + "egw.estate");
                postParams.putString("picture", "http://media.example/graphics/Android.png");

                Request.Callback callback = new Request.Callback() {
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Toast.makeText(activity
                                            .getApplicationContext(),
                                    error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity
                                            .getApplicationContext(),
                                    "Message posted to facebook.", Toast.LENGTH_LONG).show();
                        }
                    }
                };

                Request request = new Request(session, "/me/feed", postParams,
                        HttpMethod.POST, callback);

                // The post runs in an AsyncTask; the callback reports the server's error message
                // or a success toast through the application context.
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        }
    }
}
