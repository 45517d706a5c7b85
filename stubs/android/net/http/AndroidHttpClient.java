/*
 * Stand-in for android.net.http.AndroidHttpClient, Android's optional legacy library, which the
 * host's android-all lacks: hands each request on to Apache HttpClient.
 */
package android.net.http;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

/**
 * Ignores the context and keeps DefaultHttpClient defaults; Android's class sets its own timeouts
 * and refuses main-thread requests.
 */
public final class AndroidHttpClient {
    private final DefaultHttpClient mDelegate;

    private AndroidHttpClient(String userAgent) {
        mDelegate = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent(mDelegate.getParams(), userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return mDelegate.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mDelegate.execute(request);
    }

    public void close() {
        mDelegate.getConnectionManager().shutdown();
    }
}
