/*
 * Checks that a Comic with every download counter set, and the chapters the detail screen lists,
 * reach the chapter chooser intact through Parcelable extras. Each side is turned into Gson JSON
 * and the strings are compared, so every field is checked without equals methods.
 */
package com.zaldetra.oneoneseven.data.bean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.Gson;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.ui.activity.ComicDetailActivity;
import com.zaldetra.oneoneseven.ui.activity.ComicDetailActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @Test
    public void comicAndChaptersSurviveDetailToChooser() throws Exception {
        TestApi.use();
        Gson gson = new Gson();
        Comic comic = ComicDetailActivityTest.searchComic("异世界");
        comic.downloadChapterNum = 3;
        comic.downloadedChapterNum = 2;
        comic.downloadPicNum = 9;
        comic.downloadedPicNum = 7;
        comic.downloadQueuePicNum = 2;
        comic.downloadedPicNumInQueue = 1;
        comic.hasGotDownloadProgress = true;
        comic.hasChapterJsonDownloaded = true;
        ComicDetailActivity activity = ComicDetailActivityTest.startDetail(comic);
        Comic received = activity.getIntent().getParcelableExtra(ComicDetailActivity.EXTRA_COMIC);
        assertEquals(gson.toJson(comic), gson.toJson(received));

        ListView list = activity.findViewById(R.id.list_comic_chapter);
        // The adapter puts 2 rows before the 3 chapters, so chapters start at index 2.
        TestApi.waitFor(() -> list.getAdapter().getCount() == 2 + 3);
        List<Chapter> chapters = new ArrayList<>();
        for (int i = 2; i < list.getAdapter().getCount(); i++) {
            chapters.add((Chapter) list.getAdapter().getItem(i));
        }
        // Set on the listed objects after loading, so the equality below holds only if the chooser
        // receives their current values.
        chapters.get(0).downloadedTotal = 3;
        chapters.get(0).hasDownloadedDetailData = true;

        shadowOf(activity).clickMenuItem(R.id.download_menu_id);
        Intent chooser = ComicDetailActivityTest.roundTrip(shadowOf(activity).getNextStartedActivity());
        // Mode 0, with the name and id of comic 10001.
        assertEquals(0, chooser.getIntExtra("extra_mode", -1));
        assertEquals("异世界的旅人", chooser.getStringExtra("extra_comic_name"));
        assertEquals(10001, chooser.getIntExtra("extra_comic_id", -1));
        ArrayList<Chapter> handed = chooser.getParcelableArrayListExtra("extra_comic_chapters");
        assertEquals(gson.toJson(chapters), gson.toJson(handed));
    }
}
