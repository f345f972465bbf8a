// Stand-in for the VK Android SDK: its login is a sign-in service and it only talks to VK's own host; requests go to
// the stand-in server at the vk_api_url setting. Only the members this app calls.
package com.vk.sdk.api;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One API method call. executeSyncWithListener POSTs the parameters form-encoded to <vk_api_url><method>
 * and calls the listener on the calling thread before it returns: onComplete with the reply JSON, or
 * onError when the reply holds {"error":{"error_code":N,"error_msg":".."}} (apiError set) or the
 * exchange fails "attempts" times in a row.
 */
public class VKRequest {
    public int attempts = 1;
    private final String method;
    private final VKParameters parameters;
    private VKRequestListener listener;

    public VKRequest(String method, VKParameters parameters) {
        this.method = method;
        this.parameters = parameters != null ? parameters : new VKParameters();
    }

    public void executeSyncWithListener(VKRequestListener listener) {
        this.listener = listener;
        IOException failure = null;
        for (int attempt = 0; attempt < Math.max(1, attempts); attempt++) {
            JSONObject reply;
            try {
                reply = new JSONObject(post());
            } catch (IOException e) {
                failure = e;
                continue;
            } catch (Exception e) {
                listener.onError(new VKError(-1, "bad reply: " + e, this));
                return;
            }
            JSONObject error = reply.optJSONObject("error");
            if (error != null) {
                VKError apiError = new VKError(error.optInt("error_code"), error.optString("error_msg"), this);
                VKError result = new VKError(-101, "api error", this);
                result.apiError = apiError;
                listener.onError(result);
            } else {
                listener.onComplete(new VKResponse(reply));
            }
            return;
        }
        listener.onError(new VKError(-105, "I/O failure: " + failure, this));
    }

    /** Runs the same request again with the last listener. */
    public void repeat() {
        executeSyncWithListener(listener);
    }

    private String post() throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> e : parameters.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + method).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The address comes from the app's "vk_api_url" string, looked up by name. */
    private static String baseUrl() throws Exception {
        Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        return app.getString(app.getResources().getIdentifier("vk_api_url", "string", app.getPackageName()));
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        }
    }

    public enum VKProgressType {
        Downloading,
        Uploading
    }
}
