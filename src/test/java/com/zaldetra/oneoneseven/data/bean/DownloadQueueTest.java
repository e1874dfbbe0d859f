/*
 * Exercises the DownloadQueue singleton: comics wait in order, findToDownload hands out one at a
 * time, and pause, continue, errors and added chapters move comics between waiting, downloading
 * and paused. The queue outlives each test, so emptyQueue drains it before each one.
 */
package com.zaldetra.oneoneseven.data.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldetra.oneoneseven.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
    private final DownloadQueue queue = DownloadQueue.getInstance();

    @Before
    public void emptyQueue() {
        // Removes comics as findToDownload hands them out, until it returns null.
        for (DownloadQueue.DownloadInfo info; (info = queue.findToDownload()) != null; ) {
            queue.removeComic(info.comicId);
        }
    }

    private void add(int comicId, String... idAndPics) {
        // idAndPics pairs a chapter id with its picture count: ("1", "3", "2", "2") is chapter 1
        // with 3 pictures and chapter 2 with 2.
        Chapter[] chapters = new Chapter[idAndPics.length / 2];
        for (int i = 0; i < chapters.length; i++) {
            chapters[i] = new Chapter("c", idAndPics[2 * i + 1], idAndPics[2 * i], "0", "0", "", "", "", "0", 0, false);
        }
        queue.addChapters("comic", comicId, Arrays.asList(chapters));
    }

    private void finish(DownloadQueue.DownloadInfo info) {
        // Mirrors the end of a comic's download: mark it finished, drop it, start the next waiting
        // comic.
        info.setFinished();
        queue.removeComic(info.comicId);
        queue.startNext();
    }

    @Test
    public void comicsDownloadOneAtATimeInOrderUntilTheLoopEnds() {
        add(91001, "1", "3", "2", "2");
        add(91002, "3", "4");
        // isFree stays true until findToDownload takes a comic.
        assertTrue(queue.isWaiting(91001) && queue.isWaiting(91002) && queue.isFree());
        DownloadQueue.DownloadInfo a = queue.findToDownload();
        // 2 chapters and 3 + 2 = 5 pictures.
        assertEquals("91001 2 5", a.comicId + " " + a.chapterTotal + " " + a.imageTotal);
        assertTrue(queue.isDownloading(91001) && queue.isWaiting(91002) && !queue.isFree());
        // While a comic downloads, findToDownload keeps returning that same comic.
        assertEquals(a, queue.findToDownload());

        // Chapter 3 is added again with chapter 4; it counts once, so 91002 has 2 chapters and 4 +
        // 1 pictures.
        add(91002, "3", "4", "4", "1");
        finish(a);
        assertFalse(queue.isInQueue(91001));
        DownloadQueue.DownloadInfo b = queue.findToDownload();
        assertEquals("91002 2 5", b.comicId + " " + b.chapterTotal + " " + b.imageTotal);
        finish(b);
        assertFalse(queue.hasComicToDownload());
        assertNull(queue.findToDownload());
    }

    @Test
    public void pauseCancelsTheCallAndContinueWaitsBehindTheCurrent() {
        add(91011, "1", "2");
        add(91012, "2", "2");
        add(91013, "3", "2");
        queue.findToDownload();
        Call call = App.getOkHttpClient().newCall(new Request.Builder().url("http://pics.stub.test/x").build());
        queue.setCurrentCall(call);
        // Pausing a waiting comic leaves the current call alone; pausing the downloading one
        // cancels the call and frees the queue.
        queue.pauseTask(91013);
        assertTrue(queue.isPaused(91013) && !call.isCanceled());
        queue.pauseTask(91011);
        assertTrue(queue.isPaused(91011) && call.isCanceled() && queue.isFree());

        queue.continueTask(91011);
        DownloadQueue.DownloadInfo b = queue.findToDownload();
        // The continued 91011 waits behind 91012, which becomes current.
        assertEquals(91012, b.comicId);
        assertTrue(queue.isWaiting(91011));
        b.setError();
        // a failed comic given more chapters waits again, at the end
        add(91012, "4", "1");
        queue.startNext();
        // After startNext, 91011 downloads and 91012 waits behind it.
        assertTrue(queue.isDownloading(91011) && queue.isWaiting(91012));
        queue.pauseTask(91011);
        queue.pauseTask(91012);
        assertFalse(queue.hasComicToDownload());
        for (int id = 91011; id <= 91013; id++) queue.removeComic(id);
    }
}
