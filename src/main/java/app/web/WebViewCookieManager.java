/*
 * Bridges java.net cookie handling to the WebView cookie store. get reads the cookies WebView
 * holds for a URI, and put writes Set-Cookie values into it, so HTTP code using this handler and
 * the app's web views share cookies. No java.net CookieStore is exposed, and getCookieStore
 * throws.
 */
package app.web;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebViewCookieManager extends CookieManager {

    private android.webkit.CookieManager webCookieManager;

    public WebViewCookieManager(CookieStore store, CookiePolicy policy) {
        super(null, policy);
        this.webCookieManager = android.webkit.CookieManager.getInstance();
    }

    /**
     * Writes WebView's in-memory cookies to persistent storage; any error is ignored.
     */
    public void flushCookies() {
        try {
            this.webCookieManager.flush();
        } catch (Throwable e) {
        }

    }

    /**
     * Returns one Cookie header holding WebView's whole cookie string for the URL, or an empty map
     * when there is none; null arguments throw.
     */
    public Map get(URI uri, Map requestHeaders) {
        if (uri != null && requestHeaders != null) {
            String url = uri.toString();
            HashMap headers = new HashMap();
            String cookie = this.webCookieManager.getCookie(url);
            if (cookie != null) {
                headers.put("Cookie", Arrays.asList(cookie));
            }

            return headers;
        } else {
            throw new IllegalArgumentException("Argument is null");
        }
    }

    public CookieStore getCookieStore() {
        throw new UnsupportedOperationException();
    }

    /**
     * Header names match case-insensitively, and the null key that carries the status line is
     * skipped; null arguments are ignored rather than thrown on.
     */
    public void put(URI uri, Map responseHeaders) {
        if (uri != null && responseHeaders != null) {
            String url = uri.toString();
            for (String key : (Set<String>) responseHeaders.keySet()) {
                if (key != null && (key.equalsIgnoreCase("Set-Cookie2") || key.equalsIgnoreCase("Set-Cookie"))) {
                    for (String cookie : (List<String>) responseHeaders.get(key)) {
                        this.webCookieManager.setCookie(url, cookie);
                    }
                }
            }
        }
    }
}
