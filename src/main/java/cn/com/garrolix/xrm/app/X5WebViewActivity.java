package cn.com.garrolix.xrm.app;

import android.graphics.Color;
import android.os.Bundle;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.util.StatusBarUtils;
import cn.com.garrolix.xrm.version.VersionManager;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;

/**
 * The main screen: an X5 WebView showing the page of the unpacked H5 package named by extra.url
 * ("main" after login).
 */
public class X5WebViewActivity extends BaseActivity {

    public static final String EXTRA_URL = "extra.url";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtils.transparencyBar(this);
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#FFFFFF"), true);
        try {
            // Any exception from setContentView is handed to processException instead of
            // propagating out of onCreate.
            setContentView();
        } catch (Exception e) {
            processException(e);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_x5webview;
    }

    @Override
    protected void initViews() {
        mWebView = findViewById(R.id.x5WebView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient());

        // Extra "main" resolves to main.html inside VersionManager's HTML5 directory.
        File page = new File(VersionManager.getHtml5Directory(this), getIntent().getStringExtra(EXTRA_URL) + ".html");
        mWebView.loadUrl("file://" + page.getAbsolutePath());
    }

    @Override
    public void onBackPressed() {
        // mWebView stays null when initViews never ran; once no page history is left, the press
        // goes to onBackDoublePressed.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            onBackDoublePressed();
        }
    }
}
