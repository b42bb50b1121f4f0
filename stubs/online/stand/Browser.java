package stand;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Browser stand-in: Robolectric's WebView only records loadUrl. This shadow (registered in
 * robolectric.properties) also fetches the page on a thread of its own, as a device's WebView does,
 * and back on the main thread hands a redirect to the WebViewClient, or reports the page finished
 * with its title, or the error. It runs no script and draws nothing.
 */
@Implements(WebView.class)
public class Browser extends ShadowWebView {
    /** Every URL a WebView was asked to load, for the host to show. */
    public static final List<String> VISITED = new CopyOnWriteArrayList<>();
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        VISITED.add(url);
        WebViewClient client = getWebViewClient();
        if (client != null) {
            client.onPageStarted(view, url, null);
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String location = null;
            String page = null;
            String error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                // A redirect comes back as Location. On the main thread it goes to
                // shouldOverrideUrlLoading and, unless the client takes it, into a new loadUrl, so
                // each hop shows in VISITED.
                location = code / 100 == 3 ? connection.getHeaderField("Location") : null;
                InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                page = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
                if (code >= 400) {
                    error = "HTTP " + code;
                }
            } catch (IOException e) {
                error = e.toString();
            }
            String next = location;
            String html = page;
            String failure = error;
            main.post(() -> arrived(url, next, html, failure));
        }, "browser").start();
    }

    private void arrived(String url, String location, String page, String error) {
        WebViewClient client = getWebViewClient();
        if (error != null) {
            if (client != null) {
                // Any failure, including an HTTP status of 400 or more, is reported as
                // ERROR_CONNECT through onReceivedError. A device's WebView sends HTTP status
                // errors to onReceivedHttpError instead and still finishes the page.
                client.onReceivedError(view, WebViewClient.ERROR_CONNECT, error, url);
            }
        } else if (location != null) {
            if (client == null || !client.shouldOverrideUrlLoading(view, location)) {
                view.loadUrl(location);
            }
        } else {
            WebChromeClient chrome = getWebChromeClient();
            Matcher title = TITLE.matcher(page);
            if (chrome != null && title.find()) {
                chrome.onReceivedTitle(view, title.group(1).trim());
            }
            if (client != null) {
                client.onPageFinished(view, url);
            }
        }
    }
}
