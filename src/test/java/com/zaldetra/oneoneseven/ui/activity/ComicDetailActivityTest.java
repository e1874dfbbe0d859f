/*
 * Robolectric tests that start the comic detail screen against the stub API that TestApi.use()
 * installs, and check what the chapter list, cover and header show. The shared helpers go through
 * a fixed path: searchComic fetches a Comic the way a search result carries it, startDetail clears
 * that comic's cached data and parcels the launch intent, and each test then waits on
 * TestApi.waitFor until the adapter and cover settle. Tests that cut the network or change stored
 * copies restore the stub, or end the cover load, before leaving, because that state outlives a
 * single test.
 */
package com.zaldetra.oneoneseven.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.zaldetra.oneoneseven.App;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.ComicManagerTest;
import com.zaldetra.oneoneseven.data.DownloadManager;
import com.zaldetra.oneoneseven.data.StoredComics;
import com.zaldetra.oneoneseven.data.bean.Chapter;
import com.zaldetra.oneoneseven.data.bean.Comic;
import com.zaldetra.oneoneseven.data.bean.detail.ComicDetail;
import com.zaldetra.oneoneseven.data.bean.search.SearchResult;
import com.zaldetra.oneoneseven.util.FileUtils;
import com.zaldetra.oneoneseven.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ComicDetailActivityTest {

    /** A comic as a search result hands it to the detail screen. */
    public static Comic searchComic(String keyword) throws Exception {
        // The keyword goes into the query as given, and the call runs synchronously on the app's
        // own OkHttp client, so it hits the same stub as the screen under test.
        Request request = new Request.Builder()
                .url("http://api.stub.test/v3/app/android/phone/search/rslist?q=" + keyword + "&page=1").build();
        String json = App.getOkHttpClient().newCall(request).execute().body().string();
        // Only the first hit is used; a search with no comics fails here with an index error
        // rather than handing a null comic on.
        return new Gson().fromJson(json, SearchResult.class).getComics().get(0);
    }

    /** Starts the detail screen with the extras SearchResultAdapter / DownloadAdapter put, parcelled as Android does. */
    public static ComicDetailActivity startDetail(Comic comic) throws Exception {
        // Cached data left by an earlier test for this id would otherwise feed the screen before
        // the API answers.
        ComicManagerTest.forget(comic.comic_id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicDetailActivity.class);
        intent.putExtra(ComicDetailActivity.EXTRA_COMIC, comic);
        intent.putExtra(ComicDetailActivity.EXTRA_COLOR, 0xff335577);
        // setup() drives create, start and resume, so the screen has made its first load request
        // when this returns.
        return Robolectric.buildActivity(ComicDetailActivity.class, roundTrip(intent)).setup().get();
    }

    /** The intent as the receiving screen gets it: parcelled, as Android delivers it. */
    public static Intent roundTrip(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; without rewinding, createFromParcel would read
        // past the data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this loader the Comic parcelable in the extras cannot be unmarshalled from the
        // copied bundle.
        copy.setExtrasClassLoader(Comic.class.getClassLoader());
        return copy;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean coverShown(ImageView cover) {
        // A ColorDrawable does not count as a cover, so the waits keep going until a real image
        // replaces it.
        return cover.getDrawable() != null && !(cover.getDrawable() instanceof ColorDrawable);
    }

    @Test
    public void showsDetailFromApiAndOpensChapter() throws Exception {
        TestApi.use();
        ComicDetailActivity activity = startDetail(searchComic("星河"));
        final ListView list = activity.findViewById(R.id.list_comic_chapter);
        final ImageView cover = activity.findViewById(R.id.iv_cover);
        // The adapter puts two rows before the chapters, so 2 + 4 means all four chapters are in;
        // the header is at position 1 and chapter n is at position n + 1.
        TestApi.waitFor(() -> list.getAdapter().getCount() == 2 + 4 && coverShown(cover));

        ListAdapter adapter = list.getAdapter();
        View header = adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("星河守望者 / 林夕月", text(header, R.id.tv_chapter_list_header_name));
        assertEquals("4", text(header, R.id.tv_chapter_list_haeder_count));
        assertEquals("第1话 星光", text(adapter.getView(2, null, list), R.id.tv_chapter_title));
        assertEquals("第4话 归来[收费]", text(adapter.getView(5, null, list), R.id.tv_chapter_title));

        ExpandableTextView description = header.findViewById(R.id.tv_comic_description);
        // Clicks on the header row toggle the description, so the second click must collapse what
        // the first expanded.
        list.performItemClick(header, 1, 1);
        assertTrue(description.hasExpanded());
        list.performItemClick(header, 1, 1);
        assertFalse(description.hasExpanded());

        // Position 3 is the second chapter, which is why the browser gets chapter id 200022.
        list.performItemClick(adapter.getView(3, null, list), 3, 3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComicBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("10002", started.getStringExtra(ComicBrowserActivity.EXTRA_COMIC_ID));
        assertEquals("200022", started.getStringExtra(ComicBrowserActivity.EXTRA_CHAPTER_ID));
    }

    @Test
    public void showsStoredCopyWhenApiIsUnreachable() throws Exception {
        TestApi.use();
        Comic comic = searchComic("猫咪");
        // Downloads two pictures of chapter 200031 before going offline, so a stored copy exists
        // when the request fails.
        ComicManagerTest.download("10003", "200031", 2);
        ComicManagerTest.goOffline();
        try {
            ComicDetailActivity activity = startDetail(comic);
            final ListView list = activity.findViewById(R.id.list_comic_chapter);
            final ImageView cover = activity.findViewById(R.id.iv_cover);
            // With the API unreachable only the stored copy's two chapters can appear: 2 header
            // rows + 2 chapters.
            TestApi.waitFor(() -> list.getAdapter().getCount() == 2 + 2 && coverShown(cover));
            View header = list.getAdapter().getView(1, null, list);
            assertEquals(View.VISIBLE, header.getVisibility());
            TextView first = list.getAdapter().getView(2, null, list).findViewById(R.id.tv_chapter_position);
            // The downloaded first chapter is expected to show its position in the primary colour.
            assertEquals(activity.getResources().getColor(R.color.primary), first.getCurrentTextColor());
            assertEquals("第2话 雨天", text(list.getAdapter().getView(3, null, list), R.id.tv_chapter_title));
        } finally {
            // Going back online for the tests that follow, even when an assertion above failed.
            TestApi.use();
        }
    }

    @Test
    public void addsChaptersTheApiHasBeyondTheStoredCopy() throws Exception {
        TestApi.use();
        Comic comic = searchComic("剑与");
        Request request = new Request.Builder()
                .url("http://api.stub.test/v3/app/android/phone/comic/detail_static?comicid=10005").build();
        JsonObject stored = new JsonParser().parse(App.getOkHttpClient().newCall(request).execute().body().string())
                .getAsJsonObject();
        // Dropping index 2 leaves a cached copy with chapters 200051 and 200052 only, so any third
        // chapter has to come from the API.
        stored.getAsJsonObject("data").getAsJsonObject("returnData").getAsJsonArray("chapter_list").remove(2);
        File data = FileUtils.getComicDataCacheFile("10005");
        // The cache directory may not exist yet in a fresh test environment.
        data.getParentFile().mkdirs();
        FileUtils.writeFile(stored.toString(), data);

        ComicDetailActivity activity = startDetail(comic);
        final ListView list = activity.findViewById(R.id.list_comic_chapter);
        TestApi.waitFor(() -> list.getAdapter().getCount() == 2 + 3);
        for (int i = 0; i < 3; i++) {
            // Chapter ids are checked in list order: 200051, 200052, 200053.
            assertEquals("20005" + (i + 1), ((Chapter) list.getAdapter().getItem(2 + i)).chapter_id);
        }
    }

    @Test
    public void reopenedStoredComicKeepsItsCover() throws Exception {
        TestApi.use();
        StoredComics.newProcess();
        // Stores comic 10003 with one chapter of two pictures, in a fresh process state.
        StoredComics.store(10003, 2);
        TestApi.waitFor(DownloadManager.getInstance(RuntimeEnvironment.getApplication())::hasLoadedDownloads);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicDetailActivity.class)
                .putExtra(ComicDetailActivity.EXTRA_COMIC, StoredComics.detail(10003).comic);
        // the second screen finds the cover in Glide's memory cache before its posted placeholder runs
        ComicDetailActivity activity = null;
        // Two screens are built for the same comic in turn; the first load fills the cache the
        // second one meets.
        for (int i = 0; i < 2; i++) {
            activity = Robolectric.buildActivity(ComicDetailActivity.class, intent).setup().get();
            final ImageView cover = activity.findViewById(R.id.iv_cover);
            // Waiting for no running calls, as well as the cover, keeps requests from the first
            // screen from running into the second.
            TestApi.waitFor(() -> App.getOkHttpClient().dispatcher().runningCallsCount() == 0 && coverShown(cover));
        }
        StoredComics.endCoverLoad(activity);
    }

    @Test
    public void insetsAppliedAgainKeepTheCollapsedCoverHeight() throws Exception {
        TestApi.use();
        ComicDetailActivity activity = startDetail(searchComic("星河"));
        View root = activity.findViewById(R.id.activity_comic_root);
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build();
        // insets come again on each relayout, multi-window or keyboard change
        for (int i = 0; i < 3; i++) {
            root.dispatchApplyWindowInsets(insets);
        }
        // The minimum height must be 56dp plus only the 24px top inset; if each dispatch added the
        // inset again, three dispatches would give 56dp + 72.
        assertEquals(Utils.dpToPx(activity, 56) + 24, activity.findViewById(R.id.iv_cover).getMinimumHeight());
        StoredComics.endCoverLoad(activity);
    }

    @Test
    public void downloadBroadcastsForAComicWithoutAStoredCopyKeepTheList() throws Exception {
        TestApi.use();
        DownloadManager downloads = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        // Deletes every stored copy of 10002, one per pass, until getDownloadComic returns null,
        // so the comic has no stored copy.
        for (ComicDetail stale; (stale = downloads.getDownloadComic(10002)) != null; ) {
            downloads.deleteDownload(stale);
        }
        ComicDetailActivity activity = startDetail(searchComic("星河"));
        final ListView list = activity.findViewById(R.id.list_comic_chapter);
        TestApi.waitFor(() -> list.getAdapter().getCount() == 2 + 4);
        // a chapter of this comic done while no stored copy is listed, e.g. its cover could not be fetched
        activity.sendBroadcast(new Intent("com.example.communication.RECEIVER").putExtra("download_state", 2)
                .putExtra("downloading_comic_id", 10002).putExtra("downloading_chapter_id", "200021")
                .putExtra("downloading_chapter_has_finished", true).putExtra("image_total", 3)
                .putExtra("EXTRA_PROGRESS", 3));
        // Sent after the finished-chapter broadcast, so the screen handles both while it has no
        // stored copy to reload from.
        activity.sendBroadcast(new Intent("com.zaldetra.COMIC_CHANGED_RECEIVER"));
        // Running the main looper delivers both broadcasts before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2 + 4, list.getAdapter().getCount());
        StoredComics.endCoverLoad(activity);
    }
}
