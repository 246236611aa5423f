/*
 * Thin HttpURLConnection helpers used by the speech clients. They cover GET and POST returning the
 * response stream, reading a stream as text, and streaming a URL into a file. Callers own the
 * returned streams. A non-2xx response shows up as an IOException from getInputStream.
 */
package com.x7890.textspeaker.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /**
     * No timeouts are set here, so the platform defaults apply.
     */
    static public InputStream get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.connect();
        return conn.getInputStream();
    }

    /**
     * footer names a file whose bytes become the request body. An empty footer or empty content
     * type is skipped. Only the connect timeout is set, not the read timeout.
     */
    static public InputStream post(String url, int timeout, String contentType, String footer) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(timeout);

        if (!"".equals(contentType))
            conn.setRequestProperty("Content-Type", contentType);

        conn.setDoOutput(true);
        if (!"".equals(footer)) {
            try (FileInputStream fileIn = new FileInputStream(footer)) {
                OutputStream conOut = conn.getOutputStream();
                byte[] buf = new byte[1024];
                for (int len; (len = fileIn.read(buf)) != -1; )
                    conOut.write(buf, 0, len);
            }
        }
        return conn.getInputStream();
    }

    /**
     * Line terminators are dropped, so a multi-line reply comes back as one line. Bytes are
     * decoded with the platform default charset.
     */
    static public String readText(InputStream in) throws IOException {
        String str = "";
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        for (String line; (line = br.readLine()) != null; )
            str += line;
        return str;
    }

    static public void download(String url, String filename) throws IOException {
        // try-with-resources closes both streams even when a read or write fails, which leaves a
        // partial file behind.
        try (InputStream in = get(url); FileOutputStream out = new FileOutputStream(filename)) {
            byte[] buf = new byte[1024];
            for (int len; (len = in.read(buf)) != -1; )
                out.write(buf, 0, len);
        }
    }
}
