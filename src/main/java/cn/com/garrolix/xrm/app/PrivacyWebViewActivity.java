/*
 * Shows one of two fixed agreement pages in a WebView from the imported com.tencent.smtt SDK,
 * picking the page from the "privacyType" intent extra. onCreate sets up the status bar, stores
 * that extra and then attempts layout setup. initViews configures the WebView, turns the stored
 * type into a URL and loads it. The nested client turns a missing handler app into a toast and
 * passes other errors to processException.
 */
package cn.com.garrolix.xrm.app;

import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.os.Bundle;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.util.PixUtils;
import cn.com.garrolix.xrm.util.StatusBarUtils;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 隐私协议
 */
public class PrivacyWebViewActivity extends BaseActivity {

    public static final String EXTRA_URL = "extra.url";

    /**
     * Set in onCreate from the "privacyType" extra; "1" selects the privacy page, "2" the user
     * agreement, and any other value leaves the URL empty.
     */
    public String privacyType = "";

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_x5webview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtils.transparencyBar(this);
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#FFFFFF"),true);
        StatusBarUtils.setStatusBarTextColor(this,true);
        privacyType = getIntent().getStringExtra("privacyType");
        // Failures during layout setup go to processException instead of escaping onCreate.
        try {
            setContentView();
        } catch (Exception e) {
            processException(e);
        }
    }


    @Override
    protected void initViews() {
        WebView webView = findViewById(R.id.x5WebView);
        // Passing true also clears disk-cached files, so each opening fetches the page again.
        webView.clearCache(true);
        webView.setPadding(0, PixUtils.dip2px(this,24),0,0);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes, an 8 MiB cap on the app cache.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        // This and the two file-URL settings below keep loaded pages from reading local files or
        // crossing origins through file URLs.
        webSettings.setAllowFileAccess(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webView.setWebViewClient(new XmobileWebViewClient());
        webView.setWebChromeClient(new XmobileWebChromeClient());

        String url = "";
        switch (privacyType) {
            case "1":
                url = "http://www.privacy-host.example/privacy.html";
                break;
            case "2":
                url = "http://www.privacy-host.example/useragreement.html";
                break;
        }
        webView.loadUrl(url);
    }

    class XmobileWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                return super.shouldOverrideUrlLoading(view, url);
            } catch (ActivityNotFoundException e) {
                ToastUtils.longToast(PrivacyWebViewActivity.this, "手机上未安装软件，无法打开此文件！");
            } catch (Exception e) {
                processException(e);
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    class XmobileWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView webView, String s) {
        }

    }
}
