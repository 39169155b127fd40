/*
 * Holds the app's station, ad, message and ad-timing data in static volatile fields filled from a
 * JSON API or a cache file. refresh fetches several routes, merges them into one JSON object,
 * hands it to parse and writes that object to a cache file, which loadCache later reads back
 * through the same parse. parse builds new collections and then swaps them into the shared fields.
 * refresh, loadCache and fetchMessages are synchronized on the class, so concurrent refreshes from
 * different threads run one after another.
 */
package com.dralelia.radio;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Repo {
    /**
     * Route names are appended unescaped, so get("ads") requests route=ads.
     */
    static final String API = System.getProperty("radio.server", "https://radio.example") + "/api/api.php?route=";

    public static class Station {
        /**
         * folder is the name of the folder the station was listed under; tv is derived from that
         * name by isTvFolder.
         */
        public String id, name, url, folder; public boolean ads, tv;
    }
    public static class Ad { public String id, name, source; public boolean enabled; }
    public static class Msg { public String id, title, content; }

    /**
     * First visible folder whose name contains a fixed marker substring, or null when none does.
     */
    public static volatile String mainFolder;
    public static volatile java.util.List<String> folderOrder = new java.util.ArrayList<>();
    /**
     * Insertion-ordered in the same order as folderOrder; each list holds only visible stations.
     */
    public static volatile Map<String, java.util.List<Station>> folders = new LinkedHashMap<>();
    /**
     * With a duplicate id across folders, the station from the later folder wins.
     */
    public static volatile Map<String, Station> byId = new HashMap<>();
    public static volatile java.util.List<Ad> ads = new java.util.ArrayList<>();
    public static volatile java.util.List<Msg> messages = new java.util.ArrayList<>();
    /**
     * Defaults until settings are parsed; parse keeps the interval at least 1 minute, fade at
     * least 0 seconds and duck within 0 to 100 percent.
     */
    public static volatile int adsIntervalMin = 5, fadeSec = 5, duckPercent = 20;
    public static volatile boolean adsOn = true;
    /**
     * Epoch milliseconds of the last parse; after loadCache it holds the cache file's modification
     * time instead.
     */
    public static volatile long loadedAt = 0;

    /**
     * Returns the whole body decoded as UTF-8; an HTTP error status makes getInputStream throw, so
     * callers get an IOException rather than an error body. It blocks up to 12 s to connect and 20
     * s per read, so it must run off the main thread.
     */
    static String get(String route) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(API + route).openConnection();
        c.setConnectTimeout(12000); c.setReadTimeout(20000);
        c.setRequestProperty("User-Agent", "ExampleRadioAndroid/1.0");
        c.setRequestProperty("Accept", "application/json");
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    /**
     * Lowercases the name and tests fixed substrings, so a folder named "Sports TV" counts as TV.
     */
    static boolean isTvFolder(String n) {
        n = n.toLowerCase();
        return n.contains("تيليفيزيون") || n.contains("تلفزيون") || n.contains("تلفزة") || n.contains("تلفاز") || n.contains("tv");
    }

    /** Lightweight: messages only. */
    public static synchronized void fetchMessages() {
        try {
            java.util.List<Msg> ms = new java.util.ArrayList<>();
            JSONArray ma = new JSONArray(get("messages"));
            for (int i = 0; i < ma.length(); i++) {
                JSONObject m = ma.getJSONObject(i);
                Msg g = new Msg(); g.id = m.optString("id"); g.title = m.optString("title");
                g.content = m.optString("content");
                // Entries with both title and content empty are dropped; on any failure the
                // previous messages list stays.
                if (g.content.length() > 0 || g.title.length() > 0) ms.add(g);
            }
            messages = ms;
        } catch (Exception ignored) {}
    }

    /** Full refresh: radios + ads + settings + messages, cached. */
    public static synchronized boolean refresh(Context ctx) {
        try {
            // Each fetch fails independently; only 'radios' is required (ads/settings/messages are optional)
            String radiosJ = get("radios");
            // Optional routes fall back to empty JSON: a failed settings fetch yields an empty
            // object, so parse resets timing to its defaults of 5 minutes, 5 seconds, 20 percent
            // and ads on.
            String adsJ = "[]", setJ = "{}", msgJ = "[]";
            try { adsJ = get("ads"); } catch (Exception ignored) {}
            try { setJ = get("settings"); } catch (Exception ignored) {}
            try { msgJ = get("messages"); } catch (Exception ignored) {}
            JSONObject root = new JSONObject();
            root.put("radios", new JSONObject(radiosJ));
            root.put("ads", new JSONArray(adsJ));
            root.put("settings", new JSONObject(setJ));
            root.put("messages", new JSONArray(msgJ));
            parse(root);
            // The cache stores the merged object in exactly the shape parse expects, so loadCache
            // can replay it.
            try (FileOutputStream f = new FileOutputStream(new File(ctx.getFilesDir(), "cache.json"))) {
                f.write(root.toString().getBytes("UTF-8"));
            }
            return true;
        } catch (Exception e) {
            // The cache is loaded only when no stations are in memory, so loaded data is not
            // replaced by the file.
            if (byId.isEmpty()) loadCache(ctx);
            return false;
        }
    }

    public static synchronized void loadCache(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), "cache.json");
            if (!f.exists()) return;
            // The loop repeats because one read may return fewer bytes than requested, and it
            // stops early if the file shrinks.
            byte[] b = new byte[(int) f.length()];
            try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                int off = 0; 
                while (off < b.length) { 
                    int r = in.read(b, off, b.length - off); 
                    if (r < 0) break; 
                    off += r; 
                }
            }
            JSONObject root = new JSONObject(new String(b, "UTF-8"));
            parse(root);
            // Replaces the current time set by parse with the file's modification time.
            loadedAt = f.lastModified();
        } catch (Exception ignored) {}
    }

    /**
     * Expects radios.radios to map folder names to station arrays, with optional visibility under
     * radios.folders_meta.folders. A station missing id, name or url throws before any shared
     * field is assigned, leaving previous data intact.
     */
    static void parse(JSONObject root) throws JSONException {
        JSONObject radiosObj = root.getJSONObject("radios");
        JSONObject per = radiosObj.getJSONObject("radios");
        JSONObject metaObj = radiosObj.optJSONObject("folders_meta");
        JSONObject folderMeta = metaObj == null ? null : metaObj.optJSONObject("folders");
        Map<String, java.util.List<Station>> newFolders = new LinkedHashMap<>();
        Map<String, Station> newById = new HashMap<>();
        java.util.List<String> order = new java.util.ArrayList<>();
        Iterator<String> it = per.keys();
        java.util.List<String> fk = new java.util.ArrayList<>();
        while (it.hasNext()) fk.add(it.next());
        for (String folder : fk) {
            boolean showF = true;
            // Folders and stations show unless visible is false; a folder left with no visible
            // station is dropped from both folders and folderOrder.
            if (folderMeta != null && folderMeta.has(folder))
                showF = folderMeta.getJSONObject(folder).optBoolean("visible", true);
            if (!showF) continue;
            JSONArray arr = per.getJSONArray(folder);
            java.util.List<Station> list = new java.util.ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (!o.optBoolean("visible", true)) continue;
                Station s = new Station();
                s.id = o.getString("id"); s.name = o.getString("name"); s.url = o.getString("url");
                s.ads = o.optBoolean("ads_enabled", true); s.folder = folder;
                s.tv = isTvFolder(folder);
                list.add(s); newById.put(s.id, s);
            }
            if (!list.isEmpty()) {
                newFolders.put(folder, list);
                order.add(folder);
            }
        }
        java.util.List<Ad> newAds = new java.util.ArrayList<>();
        JSONArray adsArr = root.optJSONArray("ads");
        if (adsArr != null) for (int i = 0; i < adsArr.length(); i++) {
            JSONObject o = adsArr.getJSONObject(i); Ad a = new Ad();
            a.id = o.optString("id"); a.name = o.optString("name");
            a.source = o.optString("source"); a.enabled = o.optBoolean("enabled", true);
            // Ads without a source are discarded; disabled ones are kept and filtered out by
            // PlaybackService.
            if (a.source.length() > 0) newAds.add(a);
        }
        java.util.List<Msg> newMsgs = new java.util.ArrayList<>();
        JSONArray msgArr = root.optJSONArray("messages");
        if (msgArr != null) for (int i = 0; i < msgArr.length(); i++) {
            JSONObject o = msgArr.getJSONObject(i); Msg m = new Msg();
            m.id = o.optString("id"); m.title = o.optString("title");
            m.content = o.optString("content");
            if (m.content.length() > 0 || m.title.length() > 0) newMsgs.add(m);
        }
        messages = newMsgs;
        JSONObject s = root.optJSONObject("settings");
        if (s != null) {
            adsIntervalMin = Math.max(1, s.optInt("ads_interval_minutes", 5));
            fadeSec = Math.max(0, s.optInt("ads_fade_seconds", 5));
            // Clamped to 0–100, so 150 becomes 100 and -5 becomes 0.
            duckPercent = Math.min(100, Math.max(0, s.optInt("radio_volume_during_ad", 20)));
            adsOn = s.optBoolean("ads_enabled", true);
        }
        String main = null;
        for (String fn : order) if (fn.contains("الرئيسية")) { main = fn; break; }
        mainFolder = main;
        // Each collection is replaced whole rather than mutated, so a reader holding an older
        // reference keeps an unchanged snapshot.
        folders = newFolders; byId = newById; folderOrder = order; ads = newAds;
        loadedAt = System.currentTimeMillis();
    }
}
