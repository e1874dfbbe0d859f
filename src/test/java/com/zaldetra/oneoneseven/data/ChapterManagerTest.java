/*
 * Checks how ChapterManager loads a chapter's picture list. A stored list serves offline and marks
 * downloaded pictures. A stored answer that failed or was cut short is fetched from the API again.
 * An error page or broken JSON from the API ends in failure.
 */
package com.zaldetra.oneoneseven.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.bean.ComicPic;
import com.zaldetra.oneoneseven.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChapterManagerTest {

    /**
     * Null in the list stands for onLoadFailure, so a test can tell failure apart from an empty
     * list.
     */
    private static List<ComicPic> load(String comicId, String chapterId) throws Exception {
        final List<List<ComicPic>> got = new ArrayList<>();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new ChapterManager(host) {
            @Override
            public void onLoadedPics(List<ComicPic> pics) {
                got.add(pics);
            }

            @Override
            public void onLoadFailure(String error) {
                got.add(null);
            }
        }.loadChapterPics(comicId, chapterId);
        // Fails the test after the waitFor limit if neither callback arrives.
        TestApi.waitFor(() -> got.size() == 1);
        return got.get(0);
    }

    @Test
    public void storedListFirstThenApi() throws Exception {
        TestApi.use();
        ComicManagerTest.download("10006", "200061", 1);
        ComicManagerTest.download("10006", "200062", 0);
        // Overwrites the stored answer for 200062 with a failed one, so the later load must ignore
        // it and ask the API.
        FileUtils.writeFile("{\"success\":false,\"data\":{}}", FileUtils.getChapterDataCacheFile("10006", "200062"));

        ComicManagerTest.goOffline();
        List<ComicPic> stored;
        try {
            stored = load("10006", "200061");
        } finally {
            // Reconnects even if the load throws, so the next load and later tests reach the API.
            TestApi.use();
        }
        assertEquals(2, stored.size());
        assertTrue(stored.get(0).hasDownloaded);
        assertFalse(stored.get(1).hasDownloaded);

        List<ComicPic> fromApi = load("10006", "200062");
        assertEquals(3, fromApi.size());
        assertEquals(200062, fromApi.get(2).chapterId);
        assertFalse(fromApi.get(0).hasDownloaded);
    }

    @Test
    public void truncatedStoredListIsAskedAgainAndABrokenAnswerFails() throws Exception {
        TestApi.use();
        ComicManagerTest.download("10006", "200062", 0);
        File stored = FileUtils.getChapterDataCacheFile("10006", "200062");
        String json = FileUtils.readFile(stored);
        // Keeps only the first half of the JSON, which no longer parses, so the manager must fetch
        // the list again.
        FileUtils.writeFile(json.substring(0, json.length() / 2), stored);
        assertEquals(3, load("10006", "200062").size());

        // One body is not JSON at all and the other is JSON cut off mid-array; each, sent with
        // status 500, must end in onLoadFailure.
        for (String body : new String[]{"<html>Internal Server Error</html>", "{\"data\":[1"}) {
            try (AutoCloseable broken = TestApi.answerEvery(500, body)) {
                assertNull(load("10006", "200062"));
            }
        }
    }
}
