/*
 * Opens ComicBrowserActivity on a comic and chapter and waits for the picture list to fill, from
 * the API or from downloaded files. The main test checks the long-press hint, single taps toggling
 * fullscreen and double taps opening the pager at that picture. It also checks long press opening
 * the pager, and back closing the pager before it finishes the screen. The other tests check
 * offline reading of a downloaded chapter and the empty message when no pictures load. Main-looper
 * time is advanced by hand to drive delayed UI work.
 */
package com.zaldetra.oneoneseven.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.ComicManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ComicBrowserActivityTest {

    /** Started with the extras a chapter tap on the detail screen puts. */
    static ComicBrowserActivity browser(String comicId, String chapterId) {
        // Ids are passed as strings, not ints.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicBrowserActivity.class);
        intent.putExtra("extra_comic_id", comicId);
        intent.putExtra("extra_chapter_id", chapterId);
        return Robolectric.buildActivity(ComicBrowserActivity.class, intent).setup().get();
    }

    static ImageView picture(ListView list, int position) {
        // ListView children cover only the visible rows, so the position is offset by the first
        // visible one. Null means the row is off screen.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row == null ? null : (ImageView) row.findViewById(R.id.iv_comic_pic);
    }

    static void waitForPictures(final ListView list, final int count) throws Exception {
        // Done when the adapter has exactly count pictures and the first row's image has a
        // drawable.
        TestApi.waitFor(() -> list.getAdapter().getCount() == count && picture(list, 0) != null
                && picture(list, 0).getDrawable() != null);
    }

    private static void pause(long millis) {
        // Advances the main looper clock, running any posts delayed up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int clings(ComicBrowserActivity activity) {
        // Counts visible hint views with the cling id directly under the root.
        ViewGroup root = activity.findViewById(R.id.view_comic_browser_root);
        int shown = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getId() == R.id.longpress_cling && child.getVisibility() == View.VISIBLE) shown++;
        }
        return shown;
    }

    private static boolean pageShown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // True once any pager page has a picture set.
            ImageView page = pager.getChildAt(i).findViewById(R.id.iv_pic_in_viewpager);
            if (page != null && page.getDrawable() != null) return true;
        }
        return false;
    }

    @Test
    public void readsChapterFromApi() throws Exception {
        TestApi.use();
        ComicBrowserActivity activity = browser("10001", "200011");
        ListView list = activity.findViewById(R.id.rv_chapter_pic);
        waitForPictures(list, 3);
        View decor = activity.getWindow().getDecorView();
        ViewPager pager = activity.findViewById(R.id.transition_pager);
        View backdrop = activity.findViewById(R.id.viewpager_background);
        // The first open shows one hint and the mobile-network toast.
        assertEquals(1, clings(activity));
        assertEquals(activity.getString(R.string.using_mobile_network), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.cling_dismiss_longpress_info).performClick();
        pause(1000);
        // A second after dismissing, no hint remains.
        assertEquals(0, clings(activity));

        picture(list, 0).performClick();
        // One tap sets the fullscreen flag, and a tap a second later clears it.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        pause(1000);
        picture(list, 0).performClick();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.GONE, backdrop.getVisibility());

        pause(1000);
        picture(list, 0).performClick();
        pause(100);
        // Two taps 100 ms apart open the pager at picture 0 with the backdrop. The one-second
        // pauses keep the earlier taps apart as single taps.
        picture(list, 0).performClick();
        pause(1000);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, backdrop.getVisibility());
        assertEquals(0, pager.getCurrentItem());
        TestApi.waitFor(() -> pageShown(pager));
        // Back first closes the pager and hides the backdrop without finishing.
        activity.onBackPressed();
        pause(1000);
        assertEquals(View.GONE, backdrop.getVisibility());
        assertFalse(pager.getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());

        // A long press opens the pager at the pressed picture, index 1.
        picture(list, 1).performLongClick();
        pause(1000);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getCurrentItem());
        activity.onBackPressed();
        pause(1000);
        activity.onBackPressed();
        // With the pager already closed, the second back finishes the screen.
        assertTrue(activity.isFinishing());

        ComicBrowserActivity again = browser("10001", "200012");
        waitForPictures((ListView) again.findViewById(R.id.rv_chapter_pic), 2);
        // A later chapter of the same comic shows no hint once it has been dismissed.
        assertEquals(0, clings(again));
    }

    @Test
    public void readsDownloadedChapterFromFiles() throws Exception {
        TestApi.use();
        ComicManagerTest.download("10004", "200043", 3);
        ComicManagerTest.goOffline();
        // The finally block makes TestApi.use run even when the wait fails.
        try {
            ComicBrowserActivity activity = browser("10004", "200043");
            ListView list = activity.findViewById(R.id.rv_chapter_pic);
            waitForPictures(list, 3);
            // Reading downloaded files raises no toast at all, not even the mobile-network one.
            assertNull(ShadowToast.getLatestToast());
        } finally {
            TestApi.use();
        }
    }

    /**
     * False as soon as a visible ProgressBar is found. Otherwise the last visible TextView
     * decides, and it must read 没有找到图片.
     */
    private static boolean showsEmpty(ComicBrowserActivity activity) {
        ViewGroup root = activity.findViewById(R.id.view_comic_browser_root);
        boolean empty = false;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ProgressBar && child.getVisibility() == View.VISIBLE) return false;
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                empty = "没有找到图片".equals(((TextView) child).getText().toString());
            }
        }
        return empty;
    }

    @Test
    public void showsEmptyWhenPicturesCannotLoad() throws Exception {
        TestApi.use();
        // An unknown chapter id from the API ends in the empty message.
        final ComicBrowserActivity unknown = browser("10001", "999999");
        TestApi.waitFor(() -> showsEmpty(unknown));
        ComicManagerTest.goOffline();
        try {
            // A chapter read offline that has no downloaded files also ends in the empty message.
            final ComicBrowserActivity offline = browser("10005", "200051");
            TestApi.waitFor(() -> showsEmpty(offline));
        } finally {
            TestApi.use();
        }
    }
}
