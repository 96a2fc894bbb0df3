/*
 * Shows the privacy policy page in a WebView that fills the screen, with JavaScript enabled, after
 * applying the color scheme where the device supports it. Load errors reach an empty handler, so a
 * failed page shows only what the WebView itself displays.
 */
package com.jalvivex.vera.calendarwidgets.activities;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvivex.calendar.common.util.ColorSchemeHelper;
import com.jalvivex.calendar.common.util.DeviceUtils;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayOptions(14);

        if (DeviceUtils.isColorSchemeSupported()) {
            ColorSchemeHelper.applyColorScheme(this);
        }

        webView = new WebView(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });

        webView.loadUrl("https://www.iubenda.com/privacy-policy/POLICY_ID");

        // The WebView becomes the whole content view after loading has started.
        setContentView(webView);
    }


}
