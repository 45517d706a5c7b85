/*
 * Background thread that posts one crash report as a UTF-8 form to CustomExceptionHandler.URL with
 * the Apache HTTP client. Every form has filename, stacktrace and app fields, plus version name
 * and code when a PackageInfo is given. An IOException is only logged, and the response is not
 * read.
 */
package egw.estate;

import android.content.pm.PackageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

final class StacktraceUploadThread extends Thread {
        final String filename;
        final String stacktrace;
        final PackageInfo packageInfo;

        StacktraceUploadThread(String filename, String stacktrace, PackageInfo packageInfo) {
            this.filename = filename;
            this.stacktrace = stacktrace;
            this.packageInfo = packageInfo;
        }

        @Override
        public void run() {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(CustomExceptionHandler.URL);
            List <NameValuePair> nvps = new ArrayList <NameValuePair>();
            nvps.add(new BasicNameValuePair("filename", filename));
            nvps.add(new BasicNameValuePair("stacktrace", stacktrace));
            nvps.add(new BasicNameValuePair("app", "egw"));
            // Null comes from the report paths that have no version information, such as
            // sendStringToServer.
            if (packageInfo != null) {
                nvps.add(new BasicNameValuePair("version_name", packageInfo.versionName));
                nvps.add(new BasicNameValuePair("version_code", String.valueOf(packageInfo.versionCode)));
            }
    
            try {
                // The pairs are sent as a UTF-8 application/x-www-form-urlencoded body.
                httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                httpClient.execute(httpPost);
            }
            catch (IOException e) {
                e.printStackTrace();
            } 
        }
    }
