/*
 * Shows a web page in a full-screen WebView and connects it to a JS bridge backed by JsInterface
 * with ScanActivity as the scanner screen. start passes the URL in the "url" extra, and onCreate
 * loads it after the bridge exists. onActivityResult forwards the scan text back through the same
 * bridge under the "scanCode" event.
 */
package com.dranemex.tycert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.lhc.webviewjsbridge.WebViewJsBridge;

import scanner.ScanActivity;

/**
 * 证书网页: 打开url, 页面通过JS桥调用JsInterface
 */
public class WebActivity extends AppCompatActivity {
    private WebViewJsBridge bridge;

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        // Starting an activity from a non-Activity context, such as an Application or Service,
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The bridge depends on page scripts, so JavaScript must be on before the URL loads.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new WebViewJsBridge(webView, new JsInterface(this, ScanActivity.class));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * 扫码结果(JsInterface.scanCode 以 9999 启动扫码)交给页面
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, any other request code or a null Intent sends nothing, so the page
        // gets no callback in those cases.
        if (requestCode == 9999 && resultCode == RESULT_OK && data != null) {
            bridge.send("scanCode", data.getStringExtra(ScanActivity.RESULT));
        }
    }
}
