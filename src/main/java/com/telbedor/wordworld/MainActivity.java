package com.telbedor.wordworld;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The app's start: a WebView showing the bundled page, with TTSBridge registered as AndroidTTS.
 */
public class MainActivity extends Activity implements TTSBridge.Host {
    private WebView webView;
    private TTSBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new TTSBridge(this);
        // The name AndroidTTS must match the calls in index.html; MainActivityTest checks that the
        // page contains AndroidTTS.speak(.
        webView.addJavascriptInterface(bridge, "AndroidTTS");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onDestroy() {
        bridge.shutdown();
        // TTSBridge treats a null WebView as gone and stops calling back into the page.
        webView.destroy();
        // From here on hostWebView returns null, and MainActivityTest asserts that after destroy.
        webView = null;
        super.onDestroy();
    }

    @Override
    public Context hostContext() { return this; }

    @Override
    public WebView hostWebView() { return webView; }
}
