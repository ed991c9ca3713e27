/*
 * Stand-in for the WebView JS bridge library's answer handle: complete() hands one answer back to
 * the page's call.
 */
package com.lhc.webviewjsbridge;

public interface ResponseHandler<T> {
    void complete(T data);
}
