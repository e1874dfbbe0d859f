/*
 * Robolectric tests of the download list screen, built on comics that StoredComics writes with a
 * set number of pictures per chapter and on the DownloadQueue singleton. open() starts the screen
 * and waits for a given row count, and row() finds a comic's row by name among the laid-out
 * children. The tests drive rows and the resume-all notice by clicks, then check the queue, the
 * started DownloadService and the files on disk. Clicks that queue comics are undone at the end,
 * because the queue outlives each test.
 */
package com.zaldetra.oneoneseven.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.StoredComics;
import com.zaldetra.oneoneseven.data.bean.Comic;
import com.zaldetra.oneoneseven.data.bean.DownloadQueue;
import com.zaldetra.oneoneseven.service.DownloadService;
import com.zaldetra.oneoneseven.service.ShadowBroadcastCopy;
import com.zaldetra.oneoneseven.ui.adapter.DownloadAdapter.DownloadViewHolder;
import com.zaldetra.oneoneseven.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBroadcastCopy.class)
public class DownloadActivityTest {
    /**
     * The same application whose shadow records started activities and services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Process-wide singleton, so a comic queued here stays queued for later tests unless removed.
     */
    private final DownloadQueue queue = DownloadQueue.getInstance();
    private DownloadActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestApi.use();
        // Resets stored comics to a fresh process before each test, so counts do not carry over.
        StoredComics.newProcess();
    }

    private void open(int rows) throws Exception {
        activity = Robolectric.buildActivity(DownloadActivity.class, new Intent(app, DownloadActivity.class))
                .setup().get();
        list = activity.findViewById(R.id.rv_download);
        // The count includes the notice row at position 0 when one is shown, so one unfinished
        // comic gives 2 rows.
        TestApi.waitFor(() -> list.getAdapter().getItemCount() == rows);
        // Gives posted layout work time to run, so row() can find the bound children.
        idle(100);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private DownloadViewHolder row(String name) {
        // Only attached children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (h instanceof DownloadViewHolder && name.equals(((DownloadViewHolder) h).tvComicName.getText().toString())) {
                return (DownloadViewHolder) h;
            }
        }
        // Fails the test when no row has that name; the last test calls row() just for this check.
        throw new AssertionError("no row " + name);
    }

    private String startedService() {
        // Consumes the next recorded service start; with none recorded this throws instead of
        // returning.
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void storedComicsShowTheirCountsAndUnfinishedOnesCanAllResume() throws Exception {
        // 200041: 2 of 2 pictures, 200042: 1 of 2, three chapters not downloaded
        StoredComics.store(10004, 2, 1, -1, -1, -1);
        open(2);
        ViewGroup notice = (ViewGroup) list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("当前有1个未完成的下载任务，是否继续全部任务？",
                ((TextView) notice.findViewById(R.id.tv_download_notification_content)).getText().toString());
        DownloadViewHolder row = row("世界尽头的花园");
        // The middle text reads completed chapters / chapters with pictures / all chapters: here
        // 200041 is complete, 200042 has pictures, and five chapters exist.
        assertEquals("白石 1/2/5 继续(50%)", row.tvAuthor.getText() + " " + row.tvProgress.getText() + " " + row.tvDownload.getText());

        row.vClickable.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(10004, ((Comic) detail.getParcelableExtra(ComicDetailActivity.EXTRA_COMIC)).comic_id);

        // Resuming all from the notice queues the comic and starts DownloadService.
        notice.findViewById(R.id.btn_download_notification_ok).performClick();
        assertTrue(queue.isWaiting(10004));
        assertEquals(DownloadService.class.getName(), startedService());
        idle(1000);
        // After resuming, only the comic row is left, with no notice.
        assertEquals(1, list.getAdapter().getItemCount());
        // Leaves the queue as it was, since the singleton is shared.
        queue.removeComic(10004);
    }

    @Test
    public void theRowButtonQueuesPausesAndContinuesADownload() throws Exception {
        // 200061: 1 of 2 pictures, 200062 not downloaded
        StoredComics.store(10006, 1, -1);
        // Reports a connected Wi-Fi network, set before the download service is run below.
        StoredComics.network(ConnectivityManager.TYPE_WIFI, true);
        open(2);
        TextView button = row("平行世界日记").tvDownload;
        assertEquals("继续(50%)", button.getText().toString());

        // Each click moves the same button through waiting, paused and waiting again.
        button.performClick();
        assertTrue(queue.isWaiting(10006));
        assertEquals(DownloadService.class.getName(), startedService());
        button.performClick();
        assertTrue(queue.isPaused(10006));
        assertEquals("继续", button.getText().toString());
        button.performClick();
        assertTrue(queue.isWaiting(10006));

        // Builds the service from the start that the third click recorded; the first one was
        // consumed above.
        DownloadService service = Robolectric.buildService(DownloadService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // The service stops itself once the queue has nothing left.
        TestApi.waitFor(() -> shadowOf(service).isStoppedBySelf());
        idle(100);
        assertTrue(FileUtils.getDownloadedPicFile("10006", "200061", 1).exists());
        assertFalse(queue.isInQueue(10006));
        DownloadViewHolder row = row("平行世界日记");
        // With 200061 finished the counts become 1/1/2.
        assertEquals("1/1/2 下载更新", row.tvProgress.getText() + " " + row.tvDownload.getText());
    }

    @Test
    public void aDeletedComicCanBeUndoneUntilTheMessageGoes() throws Exception {
        StoredComics.store(10005, 1, -1, -1);
        StoredComics.store(10003, 2, 3);
        // Two comics plus the notice row give three rows.
        open(3);
        File folder = new File(FileUtils.getDownloadPath(), "10003");

        row("猫咪咖啡馆").tvDelete.performClick();
        idle(400);
        assertEquals(2, list.getAdapter().getItemCount());
        // The fourth child of the root holds the delete message, with its text at index 0 and the
        // undo action at index 1.
        ViewGroup bar = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.download_root)).getChildAt(3);
        assertEquals("已删除 猫咪咖啡馆", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals("撤销", ((TextView) bar.getChildAt(1)).getText().toString());
        bar.getChildAt(1).performClick();
        // After undo the row comes back and the comic's folder is still on disk.
        idle(3000);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(folder.exists());

        row("猫咪咖啡馆").tvDelete.performClick();
        // This time the message is left to time out, and only then is the 10003 folder removed.
        idle(3500);
        assertFalse(folder.exists());
        // Deleting one comic leaves the other comic's folder in place.
        assertTrue(new File(FileUtils.getDownloadPath(), "10005").exists());
        assertEquals(2, list.getAdapter().getItemCount());
        row("剑与少年");
    }
}
