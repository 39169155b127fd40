/*
 * Reports listening activity to a stats endpoint under a random per-install id. anonId creates the
 * id once and keeps it in private preferences; beat sends one GET with that id, play state,
 * version code and optionally station and folder.
 */
package com.dralelia.radio;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

/**
 * Anonymous per-install listener heartbeat.
 * Uses a stable random ID that is not tied to any account.
 */
final class Stats {
    static final String URL = System.getProperty("radio.server", "https://radio.example") + "/appstats/hb.php";

    static String anonId(Context c) {
        SharedPreferences p = c.getSharedPreferences("stats", Context.MODE_PRIVATE);
        String id = p.getString("id", null);
        // A stored value that is not exactly 16 lowercase hex characters is replaced with a fresh
        // id.
        if (id == null || !id.matches("[0-9a-f]{16}")) {
            byte[] b = new byte[8];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            // Eight random bytes become 16 hex digits; bytes 0x0a and 0xff give "0aff".
            for (byte x : b) sb.append(String.format("%02x", x));
            id = sb.toString();
            p.edit().putString("id", id).apply();
        }
        return id;
    }

    static void beat(String id, String station, String folder, boolean playing, int vcode) {
        HttpURLConnection c = null;
        try {
            StringBuilder sb = new StringBuilder(URL).append("?id=").append(id)
                    .append("&p=").append(playing ? 1 : 0).append("&v=").append(vcode);
            // The folder is sent only together with a non-empty station, both URL-encoded.
            if (station != null && station.length() > 0) {
                sb.append("&s=").append(java.net.URLEncoder.encode(station, "UTF-8"));
                if (folder != null) sb.append("&n=").append(java.net.URLEncoder.encode(folder, "UTF-8"));
            }
            c = (HttpURLConnection) new URL(sb.toString()).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "ExampleRadioAndroid/1.0");
            // Reading the response code sends the request; the body is ignored and failures are
            // dropped. It blocks up to 8 s per phase, so it needs a background thread.
            c.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
