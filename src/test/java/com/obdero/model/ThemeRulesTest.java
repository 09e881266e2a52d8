/*
 * Exercises GifImageLoader, which files and caches each loaded GIF under a name built from its id
 * and image type, and GiphyClient, which reports each answered request to the callback it is
 * given.
 */
package com.obdero.model;

import static org.junit.Assert.*;

import android.os.*;
import android.widget.ImageView;

import com.giphy.GiphyClient;
import com.jaldetia.Hi5GIF.AppHost;
import com.obdero.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ThemeRulesTest {
    final android.content.Context c = RuntimeEnvironment.getApplication();

    @Test
    public void loaderTagsAndPathsByType() {
        AppHost.server();
        // External storage is reported mounted before initStorageDirs runs, and the directories it
        // fills in are checked below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppUtils.initStorageDirs(c);
        GifImageLoader loader = new GifImageLoader(c);
        String[] tags = {"t1", "2", "p3"}; // THUMBNAIL BACKGROUND TRANSPRENT
        File[] dirs = {AppUtils.tempDir, AppUtils.rootDir, AppUtils.rootDir};
        ImageView[] views = {new ImageView(c), new ImageView(c), new ImageView(c)};
        // Loads ids "1", "2" and "3" with the ImageType values in declaration order. The tags and
        // dirs arrays line up with them only while those three types keep the first three places
        // in that order.
        for (int i = 0; i < 3; i++) loader.load("" + (i + 1), views[i], null, GifImageLoader.ImageType.values()[i]);
        assertTrue(AppHost.waitFor(() -> Arrays.stream(views).allMatch(v -> v.getDrawable() instanceof pl.droidsonroids.gif.GifDrawable), 9000));
        // Each type builds its file name and cache key from the id: thumbnail id 1 becomes t1.gif
        // in tempDir, id 2 stays 2.gif in rootDir, and id 3 becomes p3.gif in rootDir. The
        // drawable shown is the same object the memory cache holds.
        for (int i = 0; i < 3; i++) assertTrue(new File(dirs[i], tags[i] + ".gif").exists() && views[i].getDrawable() == loader.memoryCache.getGif(tags[i]));
        // The bare id "1" is no cache key, since the thumbnail is held as "t1".
        assertNull(loader.memoryCache.getGif("1"));
    }

    @Test
    public void giphyClientAnswersTheGivenListener() {
        AppHost.server();
        List<Object> got = new ArrayList<>();
        // The cast gives the lambda its target type. The callback records "type status" strings,
        // so the wait below wants exactly one DAILY answer with HTTP 200.
        GiphyClient client = new GiphyClient(c, (GiphyClient.GiphyCallback) (u, json, status, type) -> got.add(type + " " + status.getCode()));
        client.setShowProgress(false);
        client.request("http://gifservice.example/WebService/GIFCreater/a3DDailyGifts.php", GiphyClient.GiphyType.DAILY);
        assertTrue(AppHost.waitFor(() -> got.equals(List.of("DAILY 200")), 9000));
        assertThrows(ClassCastException.class, () -> new GiphyClient(c, null)); // nor is the context a GiphyCallback
    }
}
