/*
 * Chooses how to show the URL extra by its scheme. An http or https address is loaded; anything
 * else, including a missing extra, is rendered as HTML text. The WebViewClient keeps link taps
 * inside this view. Closing goes through finish, which raises HomeScreenActivity.logoutPending
 * when the screen was opened as the before-logout message.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.harikrishnan.learners.R;

/**
 * Shows the organisation's message after login or before logout. Extras: URL (String; the
 * config passes the message itself, so an address is loaded and any other text is shown as
 * HTML), is_login or is_logout (boolean). Closing the before-logout message logs the user out
 * when the home screen resumes.
 */
public class LoginLogoutWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_logout_webview);
        WebView webView = findViewById(R.id.screen_webview);
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("URL");
        if (url == null) {
            url = "";
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        }
        findViewById(R.id.webview_close).setOnClickListener(view -> finish());
    }

    @Override
    public void finish() {
        if (getIntent().getBooleanExtra("is_logout", false)) {
            HomeScreenActivity.logoutPending = true;
        }
        super.finish();
    }
}
