/*
 * WebViewClient for a WebDialog that logs each callback and ties page loading to the dialog's
 * progress bar. Page start shows the bar; page finish and load errors hide it. Navigation is
 * filtered through the dialog's listener, SSL errors abort the load, and form resubmission, HTTP
 * auth requests and redirect limits only log before going to the default WebViewClient handling.
 */
package mojo;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebDialogClient extends WebViewClient
{
    private WebDialog host;

    WebDialogClient(WebDialog dialog)
    {
        host = dialog;
    }

    @Override
    public final void onFormResubmission(WebView webview, Message dontResend, Message resend)
    {
        System.out.println("WebBrowser.ViewClient.onFormResubmission: ");
        super.onFormResubmission(webview, dontResend, resend);
    }

    @Override
    public final void onLoadResource(WebView webview, String url)
    {
        System.out.println("WebBrowser.ViewClient.onLoadResource: url=" + url);
        super.onLoadResource(webview, url);
    }

    @Override
    public final void onPageFinished(WebView webview, String url)
    {
        System.out.println("WebDialog.WebViewClientImpl.onPageFinished: url=" + url);
        super.onPageFinished(webview, url);
        host.progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onPageStarted(WebView webview, String url, Bitmap bitmap)
    {
        System.out.println("WebDialog.WebViewClientImpl.onPageStarted: url=" + url);
        super.onPageStarted(webview, url, bitmap);
        host.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onReceivedError(WebView webview, int errorCode, String description, String failingUrl)
    {
        System.out.println("WebDialog.WebViewClientImpl.onReceivedError: errorCode=" + errorCode + " description=" + description + " failingUrl=" + failingUrl);
        host.progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onReceivedHttpAuthRequest(WebView webview, HttpAuthHandler httpauthhandler, String hostName, String realm)
    {
        System.out.println("WebBrowser.ViewClient.onReceivedHttpAuthRequest: ");
        super.onReceivedHttpAuthRequest(webview, httpauthhandler, hostName, realm);
    }

    @Override
    public final void onReceivedSslError(WebView webview, SslErrorHandler sslerrorhandler, SslError error)
    {
        System.out.println("WebBrowser.ViewClient.onReceivedSslError: error=" + error);
        sslerrorhandler.cancel();
    }

    @Override
    public final void onTooManyRedirects(WebView webview, Message cancelMsg, Message continueMsg)
    {
        System.out.println("WebBrowser.ViewClient.onTooManyRedirects: ");
        super.onTooManyRedirects(webview, cancelMsg, continueMsg);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webview, String url)
    {
        System.out.println("WebDialog.WebViewClientImpl.shouldOverrideUrlLoading: url=" + url);
        // Returning true stops the WebView from loading url. With no listener every URL loads;
        // otherwise a URL loads only when the listener accepts it.
        return host.listener != null ? !host.listener.accepts(url) : false;
    }
}
