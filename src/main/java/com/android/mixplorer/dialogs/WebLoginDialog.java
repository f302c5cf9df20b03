/*
 * Runs a web-page login for a cloud account in a translucent, title-less dialog. onCreate sets up
 * the WebView and starts a UrlFetchThread that loads the start page. LoginWebViewClient reports
 * each finished or failed URL to handleUrl, and the first URL the account says requires auth
 * starts a TokenFetchTask whose result reaches the callback. Cookies are accepted and synced
 * throughout, and syncing stops when the dialog is dismissed.
 */
package com.android.mixplorer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.cloud.CloudClient;
import com.android.cloud.TokenListener;
import com.android.miwidgets.MiCircleView;
import com.android.mixplorer.R;

public class WebLoginDialog extends Dialog {
    /**
     * Shared by all WebLoginDialog instances, so a second one is not shown while one is open.
     */
    private static boolean showing;

    /**
     * Once set, later URLs are ignored, so only one token fetch starts per dialog.
     */
    private boolean callbackHandled;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the dialog.
     */
    final Handler handler = new Handler();

    CloudClient account;
    TokenListener callback;

    WebView webView;

    CookieSyncManager cookieSync;

    MiCircleView progressView;

    public WebLoginDialog(Context cxt, CloudClient account, TokenListener callback) {
        super(cxt, android.R.style.Theme_Translucent_NoTitleBar);
        this.account = account;
        this.callback = callback;

        CookieSyncManager.createInstance(cxt);
        cookieSync = CookieSyncManager.getInstance();
        if (cookieSync != null) {
            cookieSync.startSync();
        }
        CookieManager.getInstance().setAcceptCookie(true);

        setOnDismissListener(new StopSyncListener(this));
    }

    @SuppressWarnings("deprecation")
    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webView);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings wSettings = webView.getSettings();
        wSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        wSettings.setBuiltInZoomControls(false);
        webView.setOnTouchListener(new NoopTouchListener(this));
        wSettings.setLoadsImagesAutomatically(true);
        wSettings.setJavaScriptEnabled(true);
        wSettings.setDatabaseEnabled(true);
        wSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        wSettings.setSupportZoom(false);
        wSettings.setSupportMultipleWindows(false);
        webView.setWebViewClient(new LoginWebViewClient(this));
    }

    final void handleUrl(String url) {
        if (cookieSync != null) {
            cookieSync.sync();
        }

        if (callbackHandled) {
            return;
        }

        // The placeholder page replaces the provider's page, then the token fetch starts on its
        // own thread with the URL and the view's current title.
        if (!TextUtils.isEmpty(url) && account.requiresAuth(url)) {
            callbackHandled = true;
            webView.loadData("<html><head><title>callback</title></head><body></body></html>", "text/html", "utf-8");

            startCallbackFetch(url);

            if (cookieSync != null) {
                cookieSync.sync();
            }

        }

    }

    private void startCallbackFetch(String url) {
        String title = webView.getTitle();
        new Thread(new TokenFetchTask(this, url, title)).start();
    }

    @Override
    public void dismiss() {
        showing = false;
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.webview);

        progressView = (MiCircleView) findViewById(R.id.progressBar);

        setupWebView();

        // The start URL is fetched off the UI thread; the page loads once UrlLoadRunnable runs on
        // the handler.
        new UrlFetchThread(this).start();
    }

    @Override
    public void show() {
        if (!showing) {
            showing = true;
            super.show();
        }
    }

}
