/*
 * Sends a form-encoded POST and returns the response body as a UTF-8 string. The parameters are
 * URL-encoded into one body and written over an HttpURLConnection. Any status outside 2xx becomes
 * an HttpException instead of a body.
 */
package com.mivevio.mybsdkzl.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * 表单POST请求
 */
public class HttpUtil {

    /**
     * Blocks the calling thread for as long as the connect and read timeouts allow. Pairs are
     * written in the map's iteration order.
     */
    public String post(String url, Map<String, String> params) throws HttpException, IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append("&");
            }
            // A null value is sent as an empty field. For a map iterating a="x y" then b=null, the
            // body is "a=x+y&b=", because URLEncoder turns spaces into '+'.
            String value = entry.getValue() == null ? "" : entry.getValue();
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Both timeouts are in milliseconds: 15 s to connect and 30 s between reads.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // The body stream is closed before getResponseCode, which sends the request and waits
            // for the status.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new HttpException("HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bytes.write(buf, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs after success, after a non-2xx status and after an I/O failure alike.
            conn.disconnect();
        }
    }
}
