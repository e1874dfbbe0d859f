/*
 * Runs DownloadService end to end under Robolectric. Each test fills the shared DownloadQueue,
 * either directly or through the detail and chooser screens, then starts the service and runs it
 * until it stops itself. It then checks the queue state, the picture files on disk and the
 * notification posted under the comic id. ShadowBroadcastCopy gives receivers a copy of each
 * broadcast and lets a test act just before a given send. setUp calls TestApi.use and
 * StoredComics.newProcess before every test.
 */
package com.zaldetra.oneoneseven.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.StoredComics;
import com.zaldetra.oneoneseven.data.bean.Chapter;
import com.zaldetra.oneoneseven.data.bean.DownloadQueue;
import com.zaldetra.oneoneseven.ui.activity.ChooserActivity;
import com.zaldetra.oneoneseven.ui.activity.ComicDetailActivity;
import com.zaldetra.oneoneseven.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.List;

/**
 * Installs the broadcast shadow, so receivers see each Intent as it was at send time and not as
 * the service later changes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBroadcastCopy.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A singleton shared with the app. The tests that end with a comic still in error remove it
     * before finishing.
     */
    private final DownloadQueue queue = DownloadQueue.getInstance();

    @Before
    public void setUp() throws Exception {
        TestApi.use();
        StoredComics.newProcess();
    }

    /** Runs the service as Android would for the last start request, until it stops itself. */
    private void runService() throws Exception {
        // Builds the service from the last intent handed to startService, then runs onCreate and
        // onStartCommand with flags 0 and start id 1.
        DownloadService service = Robolectric.buildService(DownloadService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // The download work runs off the test thread, so the test polls until the service calls
        // stopSelf. It then idles the main looper so broadcasts and posts queued by the service
        // are delivered.
        TestApi.waitFor(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notification(int comicId) {
        // The notification id is the comic id. The result is the title and text joined by one
        // space, e.g. status, name, then (chapters done/total) and the picture progress.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(comicId);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void chosenChaptersDownloadToStorageFromTheDetailMenu() throws Exception {
        StoredComics.network(ConnectivityManager.TYPE_WIFI, true);
        ComicDetailActivity detail = Robolectric.buildActivity(ComicDetailActivity.class,
                new Intent(app, ComicDetailActivity.class).putExtra(ComicDetailActivity.EXTRA_COMIC,
                        StoredComics.detail(10003).comic).putExtra(ComicDetailActivity.EXTRA_COLOR, Color.BLACK)).setup().get();
        ListView chapters = detail.findViewById(R.id.list_comic_chapter);
        // The list holds two rows ahead of the chapters, so four rows means both chapters of comic
        // 10003 have loaded.
        TestApi.waitFor(() -> chapters.getCount() == 4);
        // The download menu starts ChooserActivity, which is read back from the detail screen's
        // started intents.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.download_menu_id));

        ChooserActivity chooser = Robolectric.buildActivity(ChooserActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView list = chooser.findViewById(R.id.list_chooser);
        TextView start = chooser.findViewById(R.id.eshelon_bottom);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("开始下载(1)", start.getText().toString());
        // The long press on row 1 raises the chosen count from 1 to 2. Start then queues the comic
        // and starts the service that runService builds.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        assertEquals("开始下载(2)", start.getText().toString());
        start.performClick();
        assertTrue(queue.isWaiting(10003));

        runService();
        // Comic 10003's five pictures are made up of three checked by size in 200032 and picture 1
        // of 200031 checked by existence.
        for (int j = 0; j < 3; j++) {
            assertTrue(FileUtils.getDownloadedPicFile("10003", "200032", j).length() > 1024);
        }
        assertTrue(FileUtils.getDownloadedPicFile("10003", "200031", 1).exists());
        assertFalse(queue.isInQueue(10003));
        assertEquals("下载完成 猫咪咖啡馆 (2/2) 进度：5/5", notification(10003));
        // the open detail screen took the downloaded chapters from the broadcasts
        assertEquals(3, ((Chapter) chapters.getItemAtPosition(3)).downloadedTotal);
        // Called with the open detail screen, as the other detail-screen tests also do before they
        // end.
        StoredComics.endCoverLoad(detail);
    }

    @Test
    public void goingOfflineStopsTheDownloadWithAnErrorThatCanBeContinued() throws Exception {
        // The network is mobile and not connected, so the run started below should fail.
        StoredComics.network(ConnectivityManager.TYPE_MOBILE, false);
        // Puts the first two chapters straight into the queue, bypassing the chooser.
        queue.addChapters("剑与少年", 10005, StoredComics.detail(10005).chapter_list.subList(0, 2));
        app.startService(new Intent(app, DownloadService.class));
        runService();
        // With no connection the comic ends in error: no chapter done, no picture counted, and no
        // file written.
        assertTrue(queue.isError(10005));
        assertEquals("下载中断了 剑与少年 (0/2) 进度：0/5", notification(10005));
        assertFalse(FileUtils.getDownloadedPicFile("10005", "200051", 0).exists());

        StoredComics.network(ConnectivityManager.TYPE_WIFI, true);
        // continueTask takes the comic out of error, so a second start downloads it to completion.
        queue.continueTask(10005);
        app.startService(new Intent(app, DownloadService.class));
        runService();
        assertFalse(queue.isInQueue(10005));
        assertTrue(FileUtils.getDownloadedPicFile("10005", "200052", 1).exists());
        assertEquals("下载完成 剑与少年 (2/2) 进度：5/5", notification(10005));
    }

    @Test
    public void pausedNotificationCountsThePicturesOnDisk() throws Exception {
        StoredComics.network(ConnectivityManager.TYPE_WIFI, true);
        List<Chapter> chapters = StoredComics.detail(10001).chapter_list.subList(0, 2);
        queue.addChapters("异世界的旅人", 10001, chapters);
        // Runs on the service's thread before each broadcast. The progress message with
        // EXTRA_PROGRESS 2 pauses the task, so later pictures may or may not already be saved.
        ShadowBroadcastCopy.beforeSend = intent -> {
            if (intent.getIntExtra("EXTRA_PROGRESS", 0) == 2) queue.pauseTask(10001);
        };
        try {
            app.startService(new Intent(app, DownloadService.class));
            runService();
        } finally {
            // The hook is a static field, so it is reset even when the run fails. Otherwise it
            // would act in later tests.
            ShadowBroadcastCopy.beforeSend = intent -> { };
        }
        // The expected paused count is taken from the files actually on disk across both chapters.
        // image_total is a string, so it is parsed per chapter.
        int onDisk = 0;
        for (Chapter c : chapters) {
            for (int j = 0; j < Integer.parseInt(c.image_total); j++) {
                if (FileUtils.getDownloadedPicFile("10001", c.chapter_id, j).exists()) onDisk++;
            }
        }
        assertTrue(queue.isPaused(10001));
        assertEquals("下载暂停 异世界的旅人 (0/2) 进度：" + onDisk + "/5", notification(10001));
    }

    @Test
    public void aPictureThatKeepsFailingEndsTheDownloadWithAnError() throws Exception {
        StoredComics.network(ConnectivityManager.TYPE_WIFI, true);
        // 200051's second picture is missing on the server
        StoredComics.store(10005, 0, -1);
        // Edits the cached chapter data that the service reads, so StoredComics.store must have
        // written it first.
        File data = FileUtils.getChapterDataCacheFile("10005", "200051");
        FileUtils.writeFile(FileUtils.readFile(data).replace("/200051/1_", "/200051/9_"), data);
        queue.addChapters("剑与少年", 10005, StoredComics.detail(10005).chapter_list.subList(0, 2));
        app.startService(new Intent(app, DownloadService.class));
        runService();

        // After the failing picture, 200051 stops at picture 0 while 200052 still completes. The
        // expected result is 1 of 2 chapters and 3 of 5 pictures, with the comic in error.
        assertTrue(queue.isError(10005));
        assertTrue(FileUtils.getDownloadedPicFile("10005", "200051", 0).exists());
        assertFalse(FileUtils.getDownloadedPicFile("10005", "200051", 1).exists());
        assertTrue(FileUtils.getDownloadedPicFile("10005", "200052", 1).exists());
        assertEquals("下载中断了 剑与少年 (1/2) 进度：3/5", notification(10005));
        queue.removeComic(10005);
    }

    @Test
    public void aFailedComicDetailEndsTheDownloadWithAnError() throws Exception {
        StoredComics.network(ConnectivityManager.TYPE_WIFI, true);
        queue.addChapters("猫咪咖啡馆", 10003, StoredComics.detail(10003).chapter_list);
        // Every request is answered with a 500 and an HTML body only while this resource is open.
        // Closing it at the end of the block ends that.
        try (AutoCloseable broken = TestApi.answerEvery(500, "<html>server error</html>")) {
            app.startService(new Intent(app, DownloadService.class));
            runService();
        }
        assertTrue(queue.isError(10003));
        assertEquals("下载中断了 猫咪咖啡馆 (0/2) 进度：0/5", notification(10003));
        // A failed detail response leaves no comic data cache file behind.
        assertFalse(FileUtils.getComicDataCacheFile("10003").exists());
        queue.removeComic(10003);
    }
}
