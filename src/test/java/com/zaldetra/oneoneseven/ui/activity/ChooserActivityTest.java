/*
 * Tests ChooserActivity, where chapters are picked in mode 0 to download or in mode 1 to delete.
 * The tests cover which rows a long press or tap may choose, the network and mobile-data checks
 * before a download is queued, and deletion started from the detail menu. They also check that the
 * open detail screen then updates, and how ChapterAdapter numbers and keeps rows across list
 * updates. open sets the chooser and list fields, and the tap, longPress and text helpers act on
 * the most recently opened screen.
 */
package com.zaldetra.oneoneseven.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaldetra.oneoneseven.App;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.DownloadManager;
import com.zaldetra.oneoneseven.data.StoredComics;
import com.zaldetra.oneoneseven.data.bean.Chapter;
import com.zaldetra.oneoneseven.data.bean.DownloadQueue;
import com.zaldetra.oneoneseven.service.DownloadService;
import com.zaldetra.oneoneseven.ui.adapter.ChapterAdapter;
import com.zaldetra.oneoneseven.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooserActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ChooserActivity chooser;
    private ListView list;

    private void open(Intent intent) {
        chooser = Robolectric.buildActivity(ChooserActivity.class, intent).setup().get();
        list = chooser.findViewById(R.id.list_chooser);
    }

    /** Chapters of 3, 2 and 4 pictures, of which 3, 0 and 1 are downloaded. */
    private void open(int mode, int comicId) {
        // Each chapter is given as id, picture count and downloaded count, so rows 0, 1 and 2 are
        // ids 1, 2 and 3.
        open(new Intent(app, ChooserActivity.class).putExtra("extra_mode", mode).putExtra("extra_comic_id", comicId)
                .putParcelableArrayListExtra("extra_comic_chapters", new ArrayList<>(Arrays.asList(
                        chapter("1", "3", 3), chapter("2", "2", 0), chapter("3", "4", 1)))));
    }

    private static Chapter chapter(String id, String pics, int downloaded) {
        // The tenth argument is the downloaded picture count, and the eleventh is true once any
        // picture is downloaded.
        return new Chapter("c" + id, pics, id, "0", "0", "", "", "", "0", downloaded, downloaded > 0);
    }

    private void tap(int position) {
        // Passes the row view of the on-screen child and uses the position as the item id too.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private void longPress(int position) {
        // Calls the long-click listener directly with the same position and id convention as tap.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    private String text(int id) {
        return ((TextView) chooser.findViewById(id)).getText().toString();
    }

    @Test
    public void longPressChoosesAllThatTheModeAllows() {
        open(0, 92001);
        assertEquals("长按任意项全选或取消", text(R.id.eshelon_top));
        // Long pressing row 1 chooses rows 1 and 2, the chapters with 0 of 2 and 1 of 4 pictures,
        // and not the fully downloaded row 0.
        longPress(1);
        assertEquals("开始下载(2)", text(R.id.eshelon_bottom));
        assertEquals("选择要下载的章节", text(R.id.eshelon_top));
        // The long press and tap on row 0 leave the count at 2. The long press on row 2 then
        // clears it to 0.
        longPress(0);
        tap(0);
        assertEquals("开始下载(2)", text(R.id.eshelon_bottom));
        longPress(2);
        assertEquals("开始下载(0)", text(R.id.eshelon_bottom));

        open(1, 92001);
        assertEquals("选择要删除的章节", text(R.id.eshelon_top));
        // In delete mode the long press on row 1 and the tap on row 2 leave nothing chosen, so the
        // button is hidden. The long press on row 0 then chooses one chapter.
        longPress(1);
        tap(2);
        assertEquals(View.GONE, chooser.findViewById(R.id.eshelon_bottom).getVisibility());
        longPress(0);
        assertEquals("删除(1)", text(R.id.eshelon_bottom));
    }

    @Test
    public void downloadingNeedsANetworkAndOnMobileDataThePreference() {
        DownloadQueue queue = DownloadQueue.getInstance();
        open(0, 92002);
        tap(1);
        View start = chooser.findViewById(R.id.eshelon_bottom);
        // With the network as Robolectric starts and the mobile-data preference unset, the start
        // is refused with the mobile-data toast.
        start.performClick();
        assertEquals("移动网络下已禁止下载", ShadowToast.getTextOfLatestToast());
        StoredComics.network(ConnectivityManager.TYPE_MOBILE, false);
        start.performClick();
        assertEquals("你的网络不行啊", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts the service or queues the comic.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(queue.isInQueue(92002));

        StoredComics.network(ConnectivityManager.TYPE_MOBILE, true);
        // commit writes the preference at once, before the next click reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_mobile_network_download), true).commit();
        start.performClick();
        assertEquals("已添加任务", text(R.id.eshelon_bottom));
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(queue.isWaiting(92002));
        // Clears the shared queue. The 400 ms idle then lets the chooser's delayed close run.
        queue.removeComic(92002);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void chosenChaptersAreDeletedFromTheDetailMenu() throws Exception {
        TestApi.use();
        StoredComics.newProcess();
        // both chapters, 200061 and 200062, downloaded
        StoredComics.store(10006, 2, 3);
        // a comic without a stored download, its screen still open underneath
        ComicDetailActivity other = Robolectric.buildActivity(ComicDetailActivity.class,
                new Intent(app, ComicDetailActivity.class).putExtra(ComicDetailActivity.EXTRA_COMIC,
                        StoredComics.detail(10002).comic)).setup().get();
        ComicDetailActivity detail = Robolectric.buildActivity(ComicDetailActivity.class,
                new Intent(app, ComicDetailActivity.class).putExtra(ComicDetailActivity.EXTRA_COMIC,
                        StoredComics.detail(10006).comic).putExtra(ComicDetailActivity.EXTRA_COLOR, Color.BLACK)).setup().get();
        ListView chapters = detail.findViewById(R.id.list_comic_chapter);
        // Waits until the downloads are loaded and row 2, chapter 200061, shows 2 downloaded
        // pictures.
        TestApi.waitFor(() -> DownloadManager.getInstance(app).hasLoadedDownloads() && chapters.getCount() == 4
                && ((Chapter) chapters.getItemAtPosition(2)).downloadedTotal == 2);
        assertTrue(detail.shouldShowMenu(R.id.delete_download_menu_id));
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.delete_download_menu_id));

        // The delete menu's started intent opens the chooser, where row 0 is chapter 200061.
        open(shadowOf(detail).getNextStartedActivity());
        tap(0);
        assertEquals("删除(1)", text(R.id.eshelon_bottom));
        chooser.findViewById(R.id.eshelon_bottom).performClick();
        assertEquals("删除完成", text(R.id.eshelon_bottom));
        // Only the chosen chapter's directory is removed, and 200062's pictures stay.
        assertFalse(new File(FileUtils.getDownloadPath(), "10006/200061").exists());
        assertTrue(FileUtils.getDownloadedPicFile("10006", "200062", 2).exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(chooser.isFinishing());
        // the open detail screen shows the chapter as no longer downloaded
        assertEquals(0, ((Chapter) chapters.getItemAtPosition(2)).downloadedTotal);
        // Row 3, chapter 200062, keeps its 3 downloaded pictures.
        assertEquals(3, ((Chapter) chapters.getItemAtPosition(3)).downloadedTotal);
        StoredComics.endCoverLoad(detail);
        StoredComics.endCoverLoad(other);
    }

    @Test
    public void deletingFromAComicWithMoreChaptersThanItsDownloadKeepsTheList() throws Exception {
        TestApi.use();
        StoredComics.newProcess();
        // downloaded when the comic had four chapters; the API now has a fifth, 200045
        StoredComics.store(10004, 2, 2);
        File data = FileUtils.getComicDataCacheFile("10004");
        JsonObject stored = new JsonParser().parse(FileUtils.readFile(data)).getAsJsonObject();
        // Drops index 4, the fifth chapter 200045, from the stored comic data at
        // data.returnData.chapter_list.
        stored.getAsJsonObject("data").getAsJsonObject("returnData").getAsJsonArray("chapter_list").remove(4);
        FileUtils.writeFile(stored.toString(), data);
        ComicDetailActivity detail = Robolectric.buildActivity(ComicDetailActivity.class,
                new Intent(app, ComicDetailActivity.class).putExtra(ComicDetailActivity.EXTRA_COMIC,
                        StoredComics.detail(10004).comic).putExtra(ComicDetailActivity.EXTRA_COLOR, Color.BLACK)).setup().get();
        ListView chapters = detail.findViewById(R.id.list_comic_chapter);
        // 2 + 5 rows means the five-chapter list from the API is shown. Waiting for no running
        // OkHttp calls lets that load finish before the delete.
        TestApi.waitFor(() -> DownloadManager.getInstance(app).hasLoadedDownloads() && chapters.getCount() == 2 + 5
                && ((Chapter) chapters.getItemAtPosition(2)).downloadedTotal == 2
                && App.getOkHttpClient().dispatcher().runningCallsCount() == 0);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.delete_download_menu_id));

        open(shadowOf(detail).getNextStartedActivity());
        tap(0);
        chooser.findViewById(R.id.eshelon_bottom).performClick();
        assertEquals("删除完成", text(R.id.eshelon_bottom));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(chooser.isFinishing());
        // the detail screen shows all five chapters once, the first no longer downloaded
        assertEquals(2 + 5, chapters.getCount());
        assertEquals(0, ((Chapter) chapters.getItemAtPosition(2)).downloadedTotal);
        assertEquals(2, ((Chapter) chapters.getItemAtPosition(3)).downloadedTotal);
        for (int i = 0; i < 5; i++) {
            assertEquals("20004" + (i + 1), ((Chapter) chapters.getItemAtPosition(2 + i)).chapter_id);
        }
        StoredComics.endCoverLoad(detail);
    }

    @Test
    public void chapterListUpdatesKeepNumbersWithTheirChapters() {
        open(0, 92003);
        // Gives getView a parent for inflating rows.
        ListView parent = new ListView(chooser);
        // a longer list shown newest first: the numbers count down from the newest chapter
        ChapterAdapter adapter = new ChapterAdapter(chooser, true, false, 0);
        // The first update has three chapters. The second has five, passed with true.
        adapter.updateList(new ArrayList<>(Arrays.asList(chapter("1", "3", 0), chapter("2", "2", 0),
                chapter("3", "4", 0))), false, false);
        List<Chapter> newer = new ArrayList<>(Arrays.asList(chapter("1", "3", 0), chapter("2", "2", 0),
                chapter("3", "4", 0), chapter("4", "2", 0), chapter("5", "2", 0)));
        adapter.updateList(newer, true, false);
        for (int i = 0; i < 5; i++) {
            View row = adapter.getView(i, null, parent);
            // Row 0 shows the newest chapter c5 with number 05, and row 4 shows c1 with 01, so the
            // numbers stay with their chapters.
            assertEquals("c" + (5 - i), ((TextView) row.findViewById(R.id.tv_chapter_title)).getText().toString());
            assertEquals("0" + (5 - i), ((TextView) row.findViewById(R.id.tv_chapter_position)).getText().toString());
        }

        // an empty list leaves the shown chapters in place
        ChapterAdapter other = new ChapterAdapter(chooser, true, false, 0);
        other.updateList(new ArrayList<>(Arrays.asList(chapter("1", "3", 0), chapter("2", "2", 0))), false, false);
        other.updateList(new ArrayList<Chapter>(), false, false);
        // After the empty update the two earlier chapters remain, in their old order.
        assertEquals(2, other.getCount());
        assertEquals("2", other.getChapter(1).chapter_id);
    }
}
