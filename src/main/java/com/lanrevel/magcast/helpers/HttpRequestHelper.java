/*
 * Sends a form-encoded POST to a URL and parses the complete reply body as one JSON object; any
 * network or parse failure is logged and gives null.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHelper {

    /**
     * POSTs params as a form (an empty one when null) and returns the reply as a JSONObject, or
     * null when the request fails or the reply is not JSON.
     */
    public static JSONObject makePostRequest(String url, List<NameValuePair> params, Context context) {

        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (NameValuePair param : params) {
                    // The ampersand goes only before the second and later pairs: pairs a=1 and b=x
                    // y become "a=1&b=x+y", since URLEncoder writes a space as a plus sign.
                    form.append(form.length() > 0 ? "&" : "")
                            .append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Enabling output makes HttpURLConnection send a POST rather than a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            // For an HTTP error status this call throws IOException, so such replies also give
            // null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                reply.write(buffer, 0, read);
            }
            in.close();

            // Bytes are decoded only after the last read, so a multi-byte character split across
            // two reads still decodes; a body that is not a JSON object, such as an array or
            // nothing, throws JSONException.
            return new JSONObject(reply.toString("UTF-8"));

        } catch (IOException | JSONException e) {

            Log.e("HttpRequestHelper", "POST " + url + " failed", e);
            return null;
        }
    }
}
