/*
 * Shows a web help page in an embedded WebView and sets the title from the last path part of the
 * URL. onCreate takes the URL from a custom scheme on the intent, or else from the extra.url
 * extra, or else from the intent data. It then configures the WebView and calls loadHelpUrl. Back
 * presses step through the page history before leaving, and the toolbar up button closes the
 * screen.
 */
package com.syterex.assistantTrigger.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syterex.assistantTrigger.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebviewActivity extends AppCompatActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebviewActivity.class);
    private WebView webView;
    /**
     * Stays null when the scheme is not one of the listed ones, and loadHelpUrl then loads
     * nothing.
     */
    private String url;

    /**
     * Treats backslashes as slashes and returns what follows the last separator: a\b/c gives c,
     * and a string with no separator comes back whole.
     */
    private static String getFileName(String str) {
        int lastIndexOf = str.replaceAll("\\\\", "/").lastIndexOf("/");
        return lastIndexOf >= 0 ? str.substring(lastIndexOf + 1) : str;
    }

    private void loadHelpUrl() {
        int i;
        if (!TextUtils.isEmpty(this.url)) {
            String fileName = getFileName(this.url);
            // 65535 is the no-match marker, and it ends in the Online help title.
            char c = 65535;
            // The name is first bucketed by hashCode and then confirmed with equals, so a hash
            // collision still ends in the no-match case.
            switch (fileName.hashCode()) {
                case -1059891784:
                    if (fileName.equals("trigger")) {
                        i = 1;
                        break;
                    }
                    i = -1;
                    break;
                case -331239923:
                    if (fileName.equals("battery")) {
                        i = 0;
                        break;
                    }
                    i = -1;
                    break;
                case 101142:
                    if (fileName.equals("faq")) {
                        i = 2;
                        break;
                    }
                    i = -1;
                    break;
                default:
                    i = -1;
                    break;
            }
            switch (i) {
                case 0:
                    c = 0;
                    break;
                case 1:
                    c = 1;
                    break;
                case 2:
                    c = 2;
                    break;
            }
            // Any fragment stays in the name. The twodoubletap_hint3 URL ends in faq#2doubletap,
            // which does not equal faq, so it gets Online help. A URL ending in trigger gets
            // Triggering Assistant Help.
            setTitle(c != 0 ? c != 1 ? "Online help" : "Triggering Assistant Help" : "Battery Help");
            this.webView.loadUrl(this.url);
        }
    }

    @Override
    public void onBackPressed() {
        // An index above 0 means the WebView has an earlier page in its own history to return to.
        if (this.webView.copyBackForwardList().getCurrentIndex() > 0) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        if (intent.getScheme() != null) {
            String scheme = intent.getScheme();
            switch (scheme) {
                case "assistant":
                    this.url = "https://support.example/trigger";
                    break;
                case "black_airpods":
                    this.url = "https://support.example/blackairpods";
                    break;
                case "twodoubletap_hint1":
                    this.url = "https://support.example/faq#falsePositive";
                    break;
                case "twodoubletap_hint2":
                    this.url = "https://support.example/faq#detectmusicplayer";
                    break;
                case "twodoubletap_hint3":
                    this.url = "https://support.example/faq#2doubletap";
                    break;
            }
        } else {
            this.url = intent.getStringExtra("extra.url");
            if (TextUtils.isEmpty(this.url) && intent.getData() != null) {
                this.url = intent.getData().toString();
            }
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.webView = (WebView) findViewById(R.id.webview);
        this.webView.setWebChromeClient(new WebChromeClient() {
            private ProgressDialog progressDialog;

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                try {
                    // The dialog is created on the first progress report of a load and reused
                    // after that.
                    if (this.progressDialog == null) {
                        this.progressDialog = new ProgressDialog(WebviewActivity.this);
                        this.progressDialog.show();
                    }
                    this.progressDialog.setMessage(WebviewActivity.this.getString(R.string.txt_loading) + String.valueOf(newProgress) + "%");
                    // Dismissing and clearing the dialog at 100 lets the next load create a fresh
                    // one.
                    if (newProgress == 100) {
                        this.progressDialog.dismiss();
                        this.progressDialog = null;
                    }
                } catch (Exception ex) {
                    WebviewActivity.LOGGER.error(Log.getStackTraceString(ex));
                }
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }
        });
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Scripts and DOM storage are on for the pages, while file and content URL access stay
        // off.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Called last because it reads webView, which is only assigned above.
        loadHelpUrl();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
