/*
 * Stand-in for the WebView JS bridge library: registered on a WebView under NAME, it lets the page
 * call a public method (String json, ResponseHandler) of the handler object by name; complete()
 * answers that call by running JsBridge.complete(callbackId, answer) in the page, and send() hands
 * the page a value from native code by running JsBridge.receive(name, value).
 */
package com.lhc.webviewjsbridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class WebViewJsBridge {
    public static final String NAME = "JsBridge";
    private final WebView webView;
    private final Object handler;

    public WebViewJsBridge(WebView webView, Object handler) {
        this.webView = webView;
        this.handler = handler;
        webView.addJavascriptInterface(this, NAME);
    }

    /** Called by the page. */
    @JavascriptInterface
    public void call(String method, String json, final String callbackId) throws Exception {
        handler.getClass().getMethod(method, String.class, ResponseHandler.class).invoke(handler, json,
                new ResponseHandler<String>() {
                    @Override
                    public void complete(String data) {
                        webView.evaluateJavascript(NAME + ".complete(" + JSONObject.quote(callbackId) + ","
                                + JSONObject.quote(data) + ")", null);
                    }
                });
    }

    public void send(String name, String value) {
        webView.evaluateJavascript(NAME + ".receive(" + JSONObject.quote(name) + "," + JSONObject.quote(value) + ")", null);
    }
}
