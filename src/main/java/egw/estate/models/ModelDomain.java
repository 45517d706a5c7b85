/*
 * Describes one download mirror by its host and SSL flag, and builds its base URL from them.
 * isActive probes the mirror by requesting a fixed file over HTTP and reuses a positive answer for
 * two minutes. A static field holds the mirror that the whole process shares. getActiveOne fills
 * that field once by walking the list from Utilities.getDomains and taking the first mirror that
 * answers. getStack builds a list of four mirrors.
 */
package egw.estate.models;

import egw.estate.Utilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Stack;

public class ModelDomain
{
    private String domain;
    private boolean supportsSSL;
    
    private boolean mIsDomainActive;
    private long mLastCheck;
    /**
     * Shared across all instances. isActive sets it once a probe gets a response code, and
     * getActiveOne sets it too. Once it is non-null, getActiveOne returns it without probing
     * again.
     */
    private static ModelDomain _active;

    /**
     * Construct a new domain
     * @param domain String   Domain excluding the protocol. Example: server.example
     * @param supportsSSL     Does the domain support SSL or not
     */
    public ModelDomain(String domain, boolean supportsSSL) {
        this.domain = domain;
        this.setSupportsSSL(supportsSSL);
    }
    
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomain(){
        return this.domain;
    }

    public void setSupportsSSL(boolean supportsSSL){
        this.supportsSSL = supportsSSL;
    }
    
    public boolean supportsSSL(){
        return this.supportsSSL;
    }
    
    public String getUrl() {
        String protocol = (supportsSSL) ? "https://" : "http://";
        
        return protocol + this.domain;
    }
    
    /**
     * Cheat and use master.xml to check
     * @return boolean
     */
    public boolean isActive()
    {
        // {{{
        if (!mIsDomainActive || System.currentTimeMillis() - mLastCheck > (60 * 2) * 1000) { // Only check once every 2 minutes otherwise use cached value
            mLastCheck = System.currentTimeMillis();
            // Reset before the probe so that any caught exception leaves the domain marked
            // inactive.
            mIsDomainActive = false;
    
            try {
                // This static setting applies to every HttpURLConnection in the process, not only
                // to this one.
                HttpURLConnection.setFollowRedirects(true);
                URL url = new URL(getUrl() + "/android/published/master.xml");

                try {
                    // The resolved address is not kept. An unknown host is only logged, and the
                    // request below then fails with an IOException.
                    InetAddress.getByName(url.getHost());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Only HTTP 200 counts as active. getResponseCode sends the request and blocks
                // until a response arrives or the request fails.
                mIsDomainActive = (urlConnection.getResponseCode() == 200);
                urlConnection.disconnect();
                _active = this;
            } catch (MalformedURLException mfe) {
                mfe.printStackTrace();
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
            // A failed check leaves the protocol as it is: the next check tries https again.
        }
        
        return mIsDomainActive;
        // }}}
    }
    
    public static ModelDomain getActiveOne()
    {
        // {{{
        if (_active == null) {
            Stack<ModelDomain> domains = Utilities.getDomains();
            int len = domains.size();
            
            // The last domain is used without checking
            for (ModelDomain domain : domains) {
                // The pre-decrement makes len reach 0 on the last element, and the short-circuit
                // then skips that element's probe. Earlier domains are probed in iteration order,
                // which for a Stack is push order. An empty list leaves _active null.
                if (--len == 0 || domain.isActive()) {
                    // Example: with four domains where only the third answers, the third is
                    // chosen. If none answer, the fourth is taken unprobed.
                    _active = domain;
                    
                    break;
                }
            }
        }
        
        return _active;
        // }}}
    }
    
    public static Stack<ModelDomain> getStack()
    {
        // {{{
        Stack<ModelDomain> updateDomains = new Stack<ModelDomain>();
        // Pushed in this order, so iteration returns media1 first and cdn-a last.
        updateDomains.push(new ModelDomain("media1.library.example", true));
        updateDomains.push(new ModelDomain("media2.library.example", true));
        updateDomains.push(new ModelDomain("media3.library.example", true));
        updateDomains.push(new ModelDomain("cdn-a.library.example", true));
        // The setting egw.estate.server=host:port points every mirror at that server over http.
        String server = System.getProperty("egw.estate.server");
        if (server != null) {
            for (ModelDomain domain : updateDomains) {
                domain.setDomain(server);
                domain.setSupportsSSL(false);
            }
        }
        
        return updateDomains;
        // }}}
    }
}
