/* Stand-in for the Facebook SDK 3 (not rebuilt: a sign-in and posting service). */
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
    private final Request mRequest;

    public RequestAsyncTask(Request request) {
        mRequest = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return mRequest.send();
    }

    @Override
    protected void onPostExecute(Response response) {
        if (mRequest.mCallback != null) {
            mRequest.mCallback.onCompleted(response);
        }
    }
}
