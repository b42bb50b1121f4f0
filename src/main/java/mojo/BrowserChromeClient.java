package mojo;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Logs select information to standard output and reports received titles to the owner's listener.
 */
final class BrowserChromeClient extends WebChromeClient {

    private WebDialog owner;

    /**
     * Creates a chrome client with the specified owner.
     *
     * @param owner
     *            the dialog whose listener is notified
     */
    BrowserChromeClient(WebDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onCloseWindow(WebView window) {
        // Each override here only logs and then defers to the default behavior. onCreateWindow's
        // result comes from that default too.
        System.out.println("WebBrowser.ChromeClient.onCloseWindow: ");
        super.onCloseWindow(window);
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        System.out.println("WebBrowser.WebChromeClientImpl.onCreateWindow: ");
        return super.onCreateWindow(view, dialog, userGesture, resultMsg);
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        // Progress is logged on every callback, so this prints repeatedly during each page load.
        System.out.println("WebBrowser.WebChromeClientImpl.onProgressChanged: newProgress=" + newProgress);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public final void onReceivedIcon(WebView view, Bitmap icon) {
        System.out.println("WebBrowser.WebChromeClientImpl.onReceivedIcon: icon=" + icon);
        super.onReceivedIcon(view, icon);
    }

    @Override
    public final void onReceivedTitle(WebView view, String title) {
        System.out.println("WebBrowser.WebChromeClientImpl.onReceivedTitle: title=" + title);
        super.onReceivedTitle(view, title);
        // The page title is forwarded to the listener. Nothing is sent when no listener is set.
        if (owner.listener != null) {
            owner.listener.onTitle(owner, title);
        }
    }
}
