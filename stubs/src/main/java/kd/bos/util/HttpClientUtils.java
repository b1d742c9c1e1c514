/*
 * Stand-in for the Kingdee Cosmic platform: a real HTTP GET, the body read as UTF-8.
 */
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Status 400 or above throws IOException; timeouts are milliseconds, per HttpURLConnection; the
 * connection is always disconnected.
 */
public class HttpClientUtils {

    public static String get(String url, int connectionTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(readTimeout);
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("GET " + url + " answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
