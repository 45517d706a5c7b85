package egw.estate;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's WebView engine, where Robolectric's WebView leaves it out: progress is 100 unless a
 * test holds the pages loading, and find-on-page counts the query's matches in the page.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    private String mFind;
    private final java.util.List<String> mUrls = new java.util.ArrayList<>();

    @Implementation
    protected void loadUrl(String url) {
        mUrls.add(url);
        super.loadUrl(url);
    }

    /** Every URL loaded, javascript: calls included, in order. */
    public java.util.List<String> getLoadedUrls() {
        return mUrls;
    }

    /** The progress of every page: 100, as pages load at once here, unless a test holds them loading. */
    static volatile int sProgress = 100;

    @Implementation
    protected int getProgress() {
        return sProgress;
    }

    @Implementation
    protected int findAll(String find) {
        mFind = find;
        LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
        if (page == null || find.isEmpty()) {
            return 0;
        }
        return page.data.toLowerCase().split(java.util.regex.Pattern.quote(find.toLowerCase()), -1).length - 1;
    }

    /** The text last searched for on this page. */
    public String getFind() {
        return mFind;
    }
}
