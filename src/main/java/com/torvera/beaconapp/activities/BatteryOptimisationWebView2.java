/*
 * Opened by CommonMethods.goToBatteryOptimizationWebview, which supplies the page address as the
 * intent extra read below.
 */
package com.torvera.beaconapp.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.torvera.beaconapp.R;

/**
 * Shows the battery optimisation help page given in the "battery_opt_url" extra.
 */
public class BatteryOptimisationWebView2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_opt_webview);
        WebView webView = findViewById(R.id.wv_battery_opt);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("battery_opt_url"));
    }
}
