/*
 * Sends blocking HTTP requests with HttpURLConnection. getText and postMultipart both go through
 * request, which sends a plain GET when neither a text map nor a file map is given, and otherwise
 * writes a multipart/form-data POST body before it reads the status. Callers look at HttpResult
 * for the outcome. The connection is disconnected on every path.
 */
package com.bytedance.pendah.sdk.http;

import android.graphics.Bitmap;
import android.util.Log;

import com.bytedance.pendah.sdk.util.FileUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Blocking HTTP calls for the background thread. They throw nothing: a failed request gives
 * status -1 and the error as its body.
 */
public final class HttpUtils {

    private static final String TAG = "Pendah";

    /**
     * statusCode is the HTTP status, or -1 when request caught an IOException; body is never null
     * as built here.
     */
    public static final class HttpResult {
        public final int statusCode;
        public final String body;

        HttpResult(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    /**
     * The body of a GET answered with 200, otherwise "".
     */
    public static String getText(String url) {
        // Passing null for every map makes request send no body, so this is a GET; a 404, a
        // redirect status or -1 all fall back to the empty string.
        HttpResult result = request(url, null, null, null);
        return result.statusCode == HttpURLConnection.HTTP_OK ? result.body : "";
    }

    /**
     * POSTs multipart/form-data: a text part per entry of texts, a PNG file part per entry of
     * files (which, like headers, may be null).
     */
    public static HttpResult postMultipart(String url, Map<String, String> texts,
                                           Map<String, BitmapFormPart> files, Map<String, String> headers) {
        // With both texts and files null this sends a GET, not a POST, since request writes a body
        // only when one of them is set.
        return request(url, texts, files, headers);
    }

    private static HttpResult request(String url, Map<String, String> texts,
                                      Map<String, BitmapFormPart> files, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting gives up after 10 s and each read after 30 s; a timeout is an IOException
            // and so ends as status -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Headers are set before the multipart Content-Type below, so a caller's own
            // Content-Type is overwritten whenever a body is sent.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (texts != null || files != null) {
                // A random UUID is used as the boundary so that it is unlikely to appear inside
                // any part's data.
                String boundary = UUID.randomUUID().toString();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                if (texts != null) {
                    for (Map.Entry<String, String> text : texts.entrySet()) {
                        // Each part is --boundary, its header lines, a blank line, the data and a
                        // CRLF; for example texts {"a":"1"} writes the name="a" header, then
                        // \r\n\r\n1\r\n.
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + text.getKey()
                                + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
                        out.write(text.getValue().getBytes("UTF-8"));
                        out.write("\r\n".getBytes("UTF-8"));
                    }
                }
                if (files != null) {
                    for (Map.Entry<String, BitmapFormPart> file : files.entrySet()) {
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                                + "\"; filename=\"" + file.getValue().fileName
                                + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
                        // The bitmap is encoded straight into the request stream; PNG is lossless,
                        // so the quality value 100 does not change the output.
                        file.getValue().bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.write("\r\n".getBytes("UTF-8"));
                    }
                }
                // The closing --boundary-- ends the body, and closing the stream finishes the
                // upload before getResponseCode is read.
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                out.close();
            }
            int statusCode = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null, and the
            // body then stays "".
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                body = FileUtil.readText(in);
                FileUtil.closeQuietly(in);
            }
            return new HttpResult(statusCode, body);
        } catch (IOException e) {
            Log.e(TAG, "request " + url, e);
            return new HttpResult(-1, String.valueOf(e));
        } finally {
            if (connection != null) {
                // This runs after the return in either the try or the catch, so the connection is
                // released on success and on failure.
                connection.disconnect();
            }
        }
    }
}
