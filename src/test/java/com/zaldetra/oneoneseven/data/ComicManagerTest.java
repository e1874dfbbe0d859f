/*
 * Checks ComicManager.loadDetail against comic files written to the download folder: a stored copy
 * is reported with isFromNet false, an API answer with true, and the stored picture counts land on
 * the comic and its chapters. The static download helper writes those files the way
 * DownloadService does, after forget has removed any record of the comic from the DownloadManager
 * singleton. manager() builds a ComicManager on a new Activity whose callbacks append to the
 * loaded, fromNet and failures lists, and each test polls those lists with TestApi.waitFor because
 * the loads finish asynchronously.
 */
package com.zaldetra.oneoneseven.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zaldetra.oneoneseven.App;
import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.bean.ComicPic;
import com.zaldetra.oneoneseven.data.bean.detail.ComicDetail;
import com.zaldetra.oneoneseven.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComicManagerTest {

    /** Drops the comic from the DownloadManager singleton, which outlives each test's storage. */
    public static DownloadManager forget(int comicId) throws Exception {
        DownloadManager manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        // The list is read only after the singleton has finished loading it, so a comic loaded
        // late is not missed.
        TestApi.waitFor(manager::hasLoadedDownloads);
        // The loop walks a copy, so deleteDownload can change the manager's list without
        // disturbing the iteration.
        for (ComicDetail stale : new ArrayList<>(manager.getDownloads())) {
            if (stale.comic.comic_id == comicId) manager.deleteDownload(stale);
        }
        return manager;
    }

    /** Stores a comic and the first picCount pictures of a chapter the way DownloadService does. */
    public static void download(String comicId, String chapterId, int picCount) throws Exception {
        // Forgetting first keeps a download from an earlier test from being counted together with
        // this one.
        DownloadManager manager = forget(Integer.parseInt(comicId));
        DownloadManager.downloadComicDetailData(comicId, manager);
        DownloadManager.downloadChapterDetailData(comicId, chapterId);
        List<ComicPic> pics = DownloadManager.getChapterPics(comicId, chapterId);
        // Pictures are stored in list order under indices 0 to picCount - 1; a picCount larger
        // than the chapter's list throws IndexOutOfBoundsException.
        for (int i = 0; i < picCount; i++) {
            String url = pics.get(i).location;
            DownloadManager.downloadImage(DownloadManager.getImageDownloadCall(url), comicId, chapterId, url, i);
        }
    }

    /** Makes the API unreachable (closed proxy port) until TestApi.use() is called again. */
    public static void goOffline() {
        System.setProperty("http.proxyPort", "1");
        // Evicting the pool keeps already open connections from carrying later requests past the
        // closed port.
        App.getOkHttpClient().connectionPool().evictAll();
    }

    /**
     * Filled in arrival order by the callbacks; loaded and fromNet share indices, so
     * fromNet.get(i) tells where loaded.get(i) came from.
     */
    private final List<ComicDetail> loaded = new ArrayList<>();
    private final List<Boolean> fromNet = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();

    private ComicManager manager() {
        // Each call builds a new Activity and ComicManager, but every manager made in one test
        // appends to the same three lists.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        return new ComicManager(host) {
            @Override
            public void onLoadedComicDetail(ComicDetail instance, boolean isFromNet) {
                loaded.add(instance);
                fromNet.add(isFromNet);
            }

            @Override
            public void onLoadFailure(String errorMessage) {
                failures.add(errorMessage);
            }
        };
    }

    @Test
    public void countsDownloadsFromStoredFiles() throws Exception {
        TestApi.use();
        download("10005", "200051", 3);
        download("10005", "200052", 1);
        ComicManager manager = manager();
        manager.loadDetail("10005", true, false);
        // Two loads arrive, and the second, with fromNet false, is the one that carries the stored
        // counts.
        TestApi.waitFor(() -> loaded.size() == 2);
        ComicDetail detail = loaded.get(1);
        assertFalse(fromNet.get(1));
        // 5 is the picture total of the two chapters with stored data, 3 + 2, and 4 is the stored
        // pictures, 3 + 1. Only 200051 is complete, so downloadedChapterNum is 1.
        assertEquals(5, detail.comic.downloadPicNum);
        assertEquals(4, detail.comic.downloadedPicNum);
        assertEquals(1, detail.comic.downloadedChapterNum);
        assertEquals(3, detail.chapter_list.get(0).downloadedTotal);
        assertEquals(1, detail.chapter_list.get(1).downloadedTotal);
        assertEquals(0, detail.chapter_list.get(2).downloadedTotal);
        // getDownloadedChapterCount counts both chapters that have stored data, not only the
        // complete one.
        assertEquals(2, manager.getDownloadedChapterCount());
    }

    @Test
    public void refreshesStoredCopyFromApi() throws Exception {
        TestApi.use();
        download("10006", "200061", 0);
        File data = FileUtils.getComicDataCacheFile("10006");
        File cover = FileUtils.getComicCoverCacheFile("10006");
        long storedCover = cover.length();
        String json = FileUtils.readFile(data);
        // Changes the stored update time and moves picture paths from /ori/ to /old/, so the
        // asserts can tell the stored copy from the API's and check which one was written back.
        FileUtils.writeFile(json.replace("1461500000", "1400000000").replace("/ori/", "/old/"), data);
        manager().loadDetail("10006", true, true);
        TestApi.waitFor(() -> fromNet.contains(true));
        // The first callback is the edited stored copy, and the last is the API answer.
        assertEquals(1400000000L, loaded.get(0).comic.last_update_time);
        assertEquals(1461500000L, loaded.get(loaded.size() - 1).comic.last_update_time);
        assertTrue(FileUtils.readFile(data).contains("\"last_update_time\":1461500000"));
        assertTrue(FileUtils.readFile(data).contains("/ori/"));
        // The API answer overwrites the data file, and the cover is fetched again: over 1024 bytes
        // and of a different length than the stored one.
        assertTrue(cover.length() > 1024 && cover.length() != storedCover);
    }

    @Test
    public void brokenStoredFilesOrAnswersStillEndInACallback() throws Exception {
        TestApi.use();
        download("10006", "200061", 1);
        // a truncated chapter list counts as not downloaded
        File chapter = FileUtils.getChapterDataCacheFile("10006", "200061");
        String list = FileUtils.readFile(chapter);
        // Keeps only the first half of the chapter file, so it no longer parses and the chapter's
        // one stored picture is not counted.
        FileUtils.writeFile(list.substring(0, list.length() / 2), chapter);
        manager().loadDetail("10006", true, false);
        TestApi.waitFor(() -> loaded.size() == 2);
        assertEquals(0, loaded.get(1).comic.downloadPicNum);

        // a stored detail without a chapter list is passed over for the API's
        File data = FileUtils.getComicDataCacheFile("10006");
        // Renaming the key leaves the stored detail without chapter_list.
        FileUtils.writeFile(FileUtils.readFile(data).replace("\"chapter_list\"", "\"chapters\""), data);
        loaded.clear();
        fromNet.clear();
        manager().loadDetail("10006", true, true);
        TestApi.waitFor(() -> fromNet.contains(true));
        // A single callback, from the API, shows that the stored copy was not reported at all.
        assertEquals(Arrays.asList(true), fromNet);
        assertEquals(2, loaded.get(0).chapter_list.size());

        // A server error page, a body without data, and data without returnData; each must end in
        // exactly one onLoadFailure.
        String[][] answers = {{"500", "<html>Internal Server Error</html>"}, {"200", "{\"code\":1}"},
                {"200", "{\"code\":1,\"data\":{\"message\":\"none\"}}"}};
        for (String[] answer : answers) {
            try (AutoCloseable broken = TestApi.answerEvery(Integer.parseInt(answer[0]), answer[1])) {
                // Taken again each round, so the wait needs exactly one new failure for each
                // answer.
                int before = failures.size();
                manager().loadDetail("10006", false, true);
                TestApi.waitFor(() -> failures.size() == before + 1);
            }
        }
        // No broken answer produced a load; the only entry is the API detail from the check above.
        assertEquals(1, loaded.size());
    }
}
