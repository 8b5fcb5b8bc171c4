/*
 * Sends a form-encoded POST and returns the response body as text. Every kind of failure is folded
 * into the single string "-1": a bad encoding name, a connect or read timeout, or a status other
 * than 200.
 */
package com.example.gj_win8.ahcz;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
    /**
     * Posts params form-encoded in strEncode and returns the body; "-1" (no e_LoginOK) on any
     * failure.
     */
    public static String submitPostData(String strUrlPath, Map<String, String> params, String strEncode) {
        try {
            StringBuilder sb = new StringBuilder();
            // Pairs are joined as key=value with '&' between them, in the map's iteration order.
            // An empty map sends an empty body.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(entry.getKey(), strEncode)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), strEncode));
            }
            // Content-Length must carry the byte length, not the character count, so the body is
            // encoded once here and both the length and the payload are taken from it.
            byte[] data = sb.toString().getBytes(strEncode);

            HttpURLConnection conn = (HttpURLConnection) new URL(strUrlPath).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            // Any status other than 200 returns here without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "-1";
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1)
                body.write(buf, 0, n);
            in.close();
            return new String(body.toByteArray(), strEncode);
        } catch (Exception ex) {
            return "-1";
        }
    }
}
