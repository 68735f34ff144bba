package dk.ralmelin.helper;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler that keeps its cookies in WebKit's CookieManager, so that
 * HttpURLConnection calls and the WebViews share one session.
 */
public class WebkitCookieManagerProxy extends CookieManager {
    private android.webkit.CookieManager mWebkitCookieManager;

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
        mWebkitCookieManager = android.webkit.CookieManager.getInstance();
    }

    /**
     * Copies every Set-Cookie and Set-Cookie2 value of a response into WebKit's store.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // The status line is stored under a null key.
            String key = header.getKey();
            if (key == null || !(key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-Cookie2"))) {
                continue;
            }
            for (String value : header.getValue()) {
                mWebkitCookieManager.setCookie(url, value);
            }
        }
    }

    /**
     * Returns WebKit's cookies for the URL as a Cookie header, or no header when there are none.
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        Map<String, List<String>> result = new HashMap<>();
        String cookie = mWebkitCookieManager.getCookie(uri.toString());
        if (cookie != null) {
            result.put("Cookie", Collections.singletonList(cookie));
        }
        return result;
    }
}
