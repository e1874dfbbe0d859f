/*
 * Checks how DownloadManager rebuilds download counts from the files in the download folder and
 * how its static download steps report failure. Stored state comes from StoredComics.store, then a
 * new DownloadManager is built and polled through hasLoadedDownloads before any query. counts
 * renders a Comic's six counters as one string, so a single assertion compares them all.
 */
package com.zaldetra.oneoneseven.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.bean.Comic;
import com.zaldetra.oneoneseven.data.bean.detail.ComicDetail;
import com.zaldetra.oneoneseven.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import okhttp3.Call;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private static String counts(Comic c) {
        // Order: complete chapters, chapters with data, stored/total pictures, then stored/total
        // pictures in the queue, as in "1 2 4/5 1/2".
        return c.downloadedChapterNum + " " + c.downloadChapterNum + " " + c.downloadedPicNum + "/"
                + c.downloadPicNum + " " + c.downloadedPicNumInQueue + "/" + c.downloadQueuePicNum;
    }

    @Test
    public void countsComeFromTheStoredFiles() throws Exception {
        TestApi.use();
        // 200011: 3 of 3 pictures, 200012: 1 of 2, 200013: no chapter data
        StoredComics.store(10001, 3, 1, -1);
        // A bare folder with no comic data must not become a download.
        new File(FileUtils.getDownloadPath(), "999").mkdirs();
        DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication());
        TestApi.waitFor(manager::hasLoadedDownloads);

        assertEquals(1, manager.getDownloads().size());
        ComicDetail cd = manager.getDownloadComic(10001);
        assertEquals("青木 3 true", cd.comic.nickname + " " + cd.comic.chapter_num + " " + cd.comic.hasChapterJsonDownloaded);
        // One complete chapter (200011), two with chapter data, 3 + 1 of 3 + 2 pictures stored;
        // the queue part covers only the unfinished 200012, 1 of 2.
        assertEquals("1 2 4/5 1/2", counts(cd.comic));
        assertEquals(1, cd.chapter_list.get(1).downloadedTotal);
        assertTrue(cd.chapter_list.get(1).hasDownloadedDetailData);
        assertFalse(cd.chapter_list.get(2).hasDownloadedDetailData);

        // the service's bookkeeping as the missing picture arrives and the comic finishes
        manager.setChapterDownloadedNum(10001, "200012");
        // The missing picture completes 200012: two complete chapters, 5/5, and the queue at 2/2.
        assertEquals("2 2 5/5 2/2", counts(cd.comic));
        manager.setFinished(10001);
        assertEquals("2 2 5/5 0/0", counts(cd.comic));
        // a deleted chapter leaves the counts
        manager.removeChapter(10001, "200011");
        // Removing 200011 subtracts one chapter and its 3 pictures from both the stored and the
        // total counts: 5 - 3 = 2.
        assertEquals("1 1 2/2 0/0", counts(cd.comic));
        assertEquals(0, cd.chapter_list.get(0).downloadedTotal);
    }

    @Test
    public void corruptStoredFilesAreSkippedWhenLoading() throws Exception {
        TestApi.use();
        StoredComics.store(10001, 3, 1, -1);
        // a comic data file and a chapter data file left partly written
        new File(FileUtils.getDownloadPath(), "10002").mkdirs();
        FileUtils.writeFile("{\"data\":{\"returnData\":{\"comic\":", FileUtils.getComicDataCacheFile("10002"));
        new File(FileUtils.getDownloadPath(), "10001/200013").mkdirs();
        FileUtils.writeFile("{\"data\":{\"list\":[", FileUtils.getChapterDataCacheFile("10001", "200013"));
        DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication());
        TestApi.waitFor(manager::hasLoadedDownloads);

        // The truncated comic 10002 is skipped, and 10001's counts match the test above, so the
        // half-written 200013 file adds nothing.
        assertEquals(1, manager.getDownloads().size());
        assertEquals("1 2 4/5 1/2", counts(manager.getDownloadComic(10001).comic));
    }

    @Test
    public void chapterDataIsReadyOnceStored() throws Exception {
        TestApi.use();
        // Returns true and leaves chapter data for 2 pictures on disk.
        assertTrue(DownloadManager.downloadChapterDetailData("10003", "200031"));
        assertEquals(2, DownloadManager.getChapterPics("10003", "200031").size());

        // a partly written chapter file is fetched again; an empty one or one without data has no pictures
        File f = FileUtils.getChapterDataCacheFile("10003", "200032");
        new File(FileUtils.getDownloadPath(), "10003/200032").mkdirs();
        FileUtils.writeFile("{\"data\":{\"list\":[", f);
        // The truncated file is not taken as stored: the call fetches the list again, giving 3
        // pictures.
        assertTrue(DownloadManager.downloadChapterDetailData("10003", "200032"));
        assertEquals(3, DownloadManager.getChapterPics("10003", "200032").size());
        FileUtils.writeFile("", f);
        assertNull(DownloadManager.getChapterPics("10003", "200032"));
        FileUtils.writeFile("{\"success\":false}", f);
        assertNull(DownloadManager.getChapterPics("10003", "200032"));
    }

    @Test
    public void aBrokenAnswerIsNoDownload() throws Exception {
        TestApi.use();
        DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication());
        TestApi.waitFor(manager::hasLoadedDownloads);
        try (AutoCloseable broken = TestApi.answerEvery(500, "<html>server error</html>")) {
            // Neither an error page nor a body without comic data counts as a download.
            assertFalse(DownloadManager.downloadComicDetailData("10003", manager));
        }
        try (AutoCloseable broken = TestApi.answerEvery(200, "{\"code\":0}")) {
            assertFalse(DownloadManager.downloadComicDetailData("10003", manager));
        }
        // the comic data arrives but its cover does not (the same short answer is no picture)
        try (AutoCloseable broken = TestApi.answerEvery(200, "{\"data\":{\"returnData\":{\"comic\":{\"comic_id\":10003,"
                + "\"cover\":\"http://pics.stub.test/cover/10003_150x200.jpg\"},\"chapter_list\":[]}}}")) {
            assertFalse(DownloadManager.downloadComicDetailData("10003", manager));
        }
        // A failed download leaves no entry in the manager and no data file.
        assertNull(manager.getDownloadComic(10003));
        assertFalse(FileUtils.getComicDataCacheFile("10003").exists());

        // an error page larger than 1 KB is no picture
        StringBuilder page = new StringBuilder();
        while (page.length() <= 2048) page.append("<p>not found</p>");
        try (AutoCloseable broken = TestApi.answerEvery(404, page.toString())) {
            String url = "http://pics.stub.test/pic/10003/200031/0_300x400.jpg";
            Call call = DownloadManager.getImageDownloadCall(url);
            assertFalse(DownloadManager.downloadImage(call, "10003", "200031", url, 0));
        }
        // The failed picture leaves no file behind.
        assertFalse(FileUtils.getDownloadedPicFile("10003", "200031", 0).exists());
    }
}
