/*
 * Reads a title and a URL from the extras, enables JavaScript, and loads the page into
 * screen_webview. A WebViewClient shows screen_progress when each page starts and hides it when
 * the page finishes, so the spinner also follows links opened inside the view.
 */
package com.galridex.reader.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.harikrishnan.learners.R;

/**
 * A web page inside the app. Extras: TITLE (String; an empty title leaves the app's name),
 * URL (String). Links open in the same view.
 */
public class WebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        String title = getIntent().getStringExtra("TITLE");
        // A null or empty title leaves the activity's default title.
        if (title != null && !title.isEmpty()) {
            setTitle(title);
        }
        View progress = findViewById(R.id.screen_progress);
        WebView webView = findViewById(R.id.screen_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this view, since its default
        // loading handles the link instead of passing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        String url = getIntent().getStringExtra("URL");
        // A missing URL loads an empty string.
        webView.loadUrl(url == null ? "" : url);
    }
}
