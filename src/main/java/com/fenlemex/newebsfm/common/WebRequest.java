/*
 * Performs one blocking HTTP request on the calling thread, which on Android must not be the main
 * thread; the two-argument form sends no params. It opens the connection with 15-second connect
 * and read timeouts, writes a form body for POST, and reads the whole response into memory. A
 * non-200 status, a timeout or any exception all come back as "", so callers cannot tell a failure
 * from an empty body.
 */
package com.fenlemex.newebsfm.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Synchronous HTTP call for the server's .php endpoints. Method 2 is a POST of the params as
 * UTF-8 form fields, any other value a GET. Returns the response body, or "" on any failure.
 */
public class WebRequest {

    public String makeWebServiceCall(String url, int requestMethod) {
        return makeWebServiceCall(url, requestMethod, null);
    }

    public String makeWebServiceCall(String urlAddress, int requestMethod, HashMap<String, String> params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlAddress).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoInput(true);

            if (requestMethod == 2) {
                StringBuilder body = new StringBuilder();
                if (params != null) {
                    // Params are joined in HashMap order, with each key and value URL-encoded. For
                    // example, {q: "a b&c"} becomes "q=a+b%26c", and a null value is sent as "q=".
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (body.length() > 0) body.append('&');
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        body.append('=');
                        body.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                    }
                }
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
            } else {
                conn.setRequestMethod("GET");
            }

            // Any status other than 200, including 201 or 204, counts as a failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "";

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            S.Log("WebRequest " + urlAddress + " : " + e);
            return "";
        } finally {
            // Runs on every path, including the early return, so the connection is always
            // released.
            if (conn != null) conn.disconnect();
        }
    }
}
