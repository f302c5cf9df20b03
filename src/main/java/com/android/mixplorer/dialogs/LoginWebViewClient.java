/*
 * Drives the web login page of a WebLoginDialog. It shows the spinner and disables the page while
 * a page loads, and passes each finished or failed URL to the dialog's handleUrl to look for the
 * auth callback. Form resubmissions, too many redirects, HTTP auth requests and SSL errors are all
 * cancelled rather than continued.
 */
package com.android.mixplorer.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.util.UriUtils;

class LoginWebViewClient extends WebViewClient {
    final WebLoginDialog dialog;

    LoginWebViewClient(WebLoginDialog d) {
        dialog = d;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        dontResend.sendToTarget();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The callback placeholder that handleUrl loads is a data: page, so finishing it leaves
        // the spinner running and the page disabled while the token is fetched.
        if (!url.startsWith("data:")) {
            dialog.progressView.setVisibility(View.GONE);
            dialog.progressView.stop();
            dialog.webView.setEnabled(true);
        }
        dialog.handleUrl(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        dialog.progressView.setVisibility(View.VISIBLE);
        dialog.progressView.start();
        dialog.webView.setEnabled(false);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
        // Failing URLs still reach handleUrl through the dialog's handler, so a callback address
        // that cannot load is still detected.
        dialog.handler.post(new ReceivedErrorRunnable(this, failingUrl));
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        handler.cancel();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
    }

    @Override
    @Deprecated
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        cancelMsg.sendToTarget();
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null) {
            if (url.startsWith("market://")) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, UriUtils.rebuildUri(url));
                    dialog.getContext().startActivity(marketIntent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Every other URL is loaded into this same view.
                view.loadUrl(url);
            }
        }
        return false;
    }
}
