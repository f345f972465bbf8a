/*
 * Makes one blocking HTTP request and parses the reply body as a JSON object. Each parameter is
 * URL-encoded in UTF-8 as name=value, with a null value sent as empty, and the pairs are joined
 * with '&'. With method "GET" they go into the query string; with any other method string the
 * request is a form POST that carries them in the body. Every exception, including a reply that is
 * not a JSON object, is logged and gives null, and an opened connection is disconnected in all
 * cases.
 */
package com.pritatec.instaflow;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends params form-encoded (POST body, or query string for GET) and parses the reply as a
 * JSONObject. Any failure gives null.
 */
public class JSONParser {

    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        HttpURLConnection http = null;
        try {
            StringBuilder query = new StringBuilder();
            if (params != null) {
                for (NameValuePair p : params) {
                    // Example: the pairs a=1 and b="x y" become "a=1&b=x+y", because URLEncoder
                    // writes a space as '+'.
                    if (query.length() > 0) query.append('&');
                    query.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
                }
            }
            // Only the exact string "GET" avoids POST; null, "get" or "PUT" are all sent as POST.
            boolean post = !"GET".equals(method);
            // A GET with no parameters keeps the URL unchanged, so no bare '?' is added.
            http = (HttpURLConnection) new URL(post || query.length() == 0 ? url : url + "?" + query).openConnection();
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            if (post) {
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = http.getOutputStream();
                os.write(query.toString().getBytes("UTF-8"));
                os.close();
            }
            // For an HTTP error status this throws, so the request ends in the catch and gives
            // null.
            InputStream is = http.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) != -1; ) body.write(buf, 0, n);
            is.close();
            // A JSON array or plain text at the top level throws JSONException here and also gives
            // null.
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            Log.e("JSONParser", "Request " + url + " failed: " + e);
            return null;
        } finally {
            if (http != null) http.disconnect();
        }
    }
}
