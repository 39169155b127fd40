package com.dralelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepoTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception { Host.start(); }

    @After
    public void tearDown() { Host.stop(); }

    private static JSONObject root(String radios) throws JSONException {
        // Wraps a folders object in the nesting parse expects, with no ads, messages or settings.
        return new JSONObject("{\"radios\": {\"radios\": " + radios + "}}");
    }

    @Test
    public void parseHidesDropsEmptyFoldersLetsTheLaterFolderWinAndMarksTv() throws Exception {
        // Four cases in one input. Off is hidden through folders_meta. Empty holds only an
        // invisible station, so it is dropped. Id x appears in two folders. "Sports TV" must be
        // marked as TV.
        Repo.parse(new JSONObject("{\"radios\": {\"radios\": {"
                + "\"Sports TV\": [{\"id\": \"x\", \"name\": \"First\", \"url\": \"u1\"}],"
                + "\"Off\": [{\"id\": \"o\", \"name\": \"O\", \"url\": \"u\"}],"
                + "\"Empty\": [{\"id\": \"e\", \"name\": \"E\", \"url\": \"u\", \"visible\": false}],"
                + "\"الرئيسية 1\": [{\"id\": \"x\", \"name\": \"Second\", \"url\": \"u2\"}]},"
                + "\"folders_meta\": {\"folders\": {\"Off\": {\"visible\": false}}}}}"));
        assertEquals(List.of("Sports TV", "الرئيسية 1"), Repo.folderOrder);
        // The folders map must keep the same key order as folderOrder.
        assertEquals(Repo.folderOrder, List.copyOf(Repo.folders.keySet()));
        assertEquals("الرئيسية 1", Repo.mainFolder);
        // For a duplicate id, byId keeps the station from the later folder and holds one entry
        // only.
        assertEquals("Second", Repo.byId.get("x").name);
        assertEquals(1, Repo.byId.size());
        assertTrue(Repo.folders.get("Sports TV").get(0).tv);
        // The TV mark is set per station: x in Sports TV is marked, while the x kept in byId,
        // which comes from the other folder, is not.
        assertFalse(Repo.byId.get("x").tv);
    }

    @Test
    public void parseDropsAdsWithoutSourceAndEmptyMessagesAndClampsSettings() throws Exception {
        JSONObject r = root("{}");
        // The ad with no source is dropped. The disabled ad is kept, with enabled set to false.
        r.put("ads", new org.json.JSONArray("[{\"id\": \"1\"}, {\"id\": \"2\", \"source\": \"s\", \"enabled\": false}]"));
        // A message with an empty title and no content is dropped, while a message with content
        // only is kept.
        r.put("messages", new org.json.JSONArray("[{\"title\": \"\"}, {\"content\": \"c\"}]"));
        r.put("settings", new JSONObject("{\"ads_interval_minutes\": 0, \"ads_fade_seconds\": -3, \"radio_volume_during_ad\": 150}"));
        Repo.parse(r);
        assertEquals(1, Repo.ads.size());
        assertFalse(Repo.ads.get(0).enabled);
        assertEquals(1, Repo.messages.size());
        assertEquals("c", Repo.messages.get(0).content);
        // Out-of-range settings are clamped: interval 0 becomes 1, fade -3 becomes 0 and duck 150
        // becomes 100.
        assertEquals(List.of(1, 0, 100), List.of(Repo.adsIntervalMin, Repo.fadeSec, Repo.duckPercent));
        r.put("settings", new JSONObject("{\"radio_volume_during_ad\": -5}"));
        Repo.parse(r);
        // The low end of the clamp: a duck of -5 becomes 0.
        assertEquals(0, Repo.duckPercent);
    }

    @Test
    public void stationMissingIdNameOrUrlLeavesThePreviousData() throws Exception {
        assertTrue(Repo.refresh(ctx));
        for (String missing : List.of("id", "name", "url")) {
            JSONObject s = new JSONObject("{\"id\": \"z\", \"name\": \"Z\", \"url\": \"u\"}");
            s.remove(missing);
            JSONObject r = root("{\"F\": [" + s + "]}");
            r.put("messages", new org.json.JSONArray("[{\"title\": \"t\"}]"));
            // Each station missing a required field must make parse throw. Folders, main folder
            // and messages must all keep their earlier values, even though the same input carries
            // a valid message.
            assertThrows(JSONException.class, () -> Repo.parse(r));
            assertEquals(List.of("News", "الرئيسية"), Repo.folderOrder);
            assertEquals("الرئيسية", Repo.mainFolder);
            assertEquals(2, Repo.messages.size());
        }
    }

    @Test
    public void failedOptionalRoutesFallBackToDefaults() throws Exception {
        for (String f : List.of("ads", "settings", "messages")) Files.delete(Host.data.resolve(f + ".json"));
        Repo.adsIntervalMin = 1; Repo.fadeSec = 1; Repo.duckPercent = 50; Repo.adsOn = false;
        assertTrue(Repo.refresh(ctx));
        assertEquals(List.of(5, 5, 20), List.of(Repo.adsIntervalMin, Repo.fadeSec, Repo.duckPercent));
        assertTrue(Repo.adsOn);
        assertTrue(Repo.ads.isEmpty() && Repo.messages.isEmpty());
        assertEquals(3, Repo.byId.size());
    }

    @Test
    public void failedFetchesKeepLoadedDataAndFallBackToTheCacheOnlyWhenNothingIsLoaded() throws Exception {
        assertTrue(Repo.refresh(ctx));
        Host.stop();
        Repo.folderOrder = List.of("kept");
        Repo.fetchMessages();
        assertFalse(Repo.refresh(ctx));
        assertEquals(List.of("kept"), Repo.folderOrder);
        assertEquals(2, Repo.messages.size());
        Host.reset();
        // After the reset nothing is loaded, so the failed refresh must fill Repo from cache.json,
        // which the first refresh wrote. loadedAt must equal that file's modification time.
        assertFalse(Repo.refresh(ctx));
        assertEquals(List.of("News", "الرئيسية"), Repo.folderOrder);
        assertEquals(new File(ctx.getFilesDir(), "cache.json").lastModified(), Repo.loadedAt);
    }
}
