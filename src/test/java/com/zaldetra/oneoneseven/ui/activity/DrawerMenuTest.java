/*
 * Robolectric tests of the navigation drawer and the popup menu on the home, download and comic
 * detail screens. Drawer rows are read through the list adapter: position 0 is skipped, rows
 * without a title view count as "-", and tapDrawer turns a title back into an adapter position.
 * The menu is opened by a touch on its button or by the menu key, and items are chosen by calling
 * the popup's listener directly. Which items show depends on stored preferences, dev mode and the
 * comic's place in DownloadQueue, so tests change those before building the screen they check.
 */
package com.zaldetra.oneoneseven.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zaldetra.oneoneseven.App;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.ComicManagerTest;
import com.zaldetra.oneoneseven.data.StoredComics;
import com.zaldetra.oneoneseven.data.DownloadManager;
import com.zaldetra.oneoneseven.data.bean.Chapter;
import com.zaldetra.oneoneseven.data.bean.Comic;
import com.zaldetra.oneoneseven.data.bean.DownloadQueue;
import com.zaldetra.oneoneseven.data.bean.detail.ComicDetail;
import com.zaldetra.oneoneseven.service.DownloadService;
import com.zaldetra.oneoneseven.ui.adapter.NavigationAdapter;
import com.zaldetra.oneoneseven.util.AppLab;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
    /**
     * Preferences and shadows recorded on this application are what the screens read and what the
     * tests check.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Drawer titles as drawerTitles reports them, with "-" for the row that has no title view.
     */
    private static final List<String> NORMAL = Arrays.asList("主页", "下载", "-", "设置", "关于");
    /**
     * Dev mode adds one last item, the full exit.
     */
    private static final List<String> DEV = Arrays.asList("主页", "下载", "-", "设置", "关于", "完全退出");

    @Before
    public void setUp() {
        // Stored before any screen starts, so every screen in these tests is built with the icon
        // vote marked as shown.
        SharedPreferencesUtils.saveHasShownIconVote(app, true);
    }

    /** The drawer slides in computeScroll, which runs only when frames are drawn. */
    private static void drawFrames(Activity activity) {
        // Drawing needs a real canvas; the bitmap size only has to hold the window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Ten rounds of 50ms give the drawer 500ms of clock time and frames to finish its slide.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static List<String> drawerTitles(Activity activity) {
        ListView list = activity.findViewById(R.id.list_navigation);
        List<String> titles = new ArrayList<>();
        // Starts at 1, skipping the adapter's first row, so index i of the result is adapter
        // position i + 1.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_navigation_item_title);
            titles.add(title == null ? "-" : title.getText().toString());
        }
        return titles;
    }

    private static String tapDrawer(Activity activity, String title) {
        ListView list = activity.findViewById(R.id.list_navigation);
        // Adds back the skipped first row; a title that is not listed gives -1 + 1, which taps
        // position 0.
        int position = drawerTitles(activity).indexOf(title) + 1;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The item's action is posted, so the clock has to move before a started activity is
        // recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Gives null when nothing started, otherwise the short class name and the extras, printed
        // as "null" when there are none.
        return started == null ? null : started.getComponent().getShortClassName() + " " + started.getExtras();
    }

    private static PopupMenu pressMenuButton(Activity activity) {
        // The button reacts to a touch down, so one ACTION_DOWN event is enough to open the popup.
        activity.findViewById(R.id.menu_button).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Returns the most recently shown popup, which can be an older one if this press opened
        // none.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static Set<Integer> visibleIds(PopupMenu popup) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // Hidden items stay in the menu, so only the visible ones count toward the id set.
            if (popup.getMenu().getItem(i).isVisible()) {
                ids.add(popup.getMenu().getItem(i).getItemId());
            }
        }
        return ids;
    }

    private static void choose(PopupMenu popup, int id) {
        // Calls the listener itself, as a tap on the item would, without going through the popup's
        // views.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    private static Set<Integer> ids(Integer... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void drawerItemsStartTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.ibtn_navigation).performClick();
        // The button starts the slide; without drawn frames the drawer would never report open.
        drawFrames(home);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(NORMAL, drawerTitles(home));

        // Home on the home screen starts no activity.
        assertNull(tapDrawer(home, "主页"));
        assertEquals(".ui.activity.PreferenceActivity null", tapDrawer(home, "设置"));
        // Picking Settings also closes the drawer, which again needs frames to finish.
        drawFrames(home);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(".ui.activity.AboutActivity null", tapDrawer(home, "关于"));
        assertFalse(home.isFinishing());
        // Download passes from_navigation=true and finishes the home screen, while About did not.
        assertEquals(".ui.activity.DownloadActivity Bundle[{from_navigation=true}]", tapDrawer(home, "下载"));
        assertTrue(home.isFinishing());

        // Granted before the download screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Home from the download screen starts HomeActivity with start_animation=true and finishes
        // the download screen.
        assertEquals(".ui.activity.HomeActivity Bundle[{start_animation=true}]", tapDrawer(downloads, "主页"));
        assertTrue(downloads.isFinishing());

        SharedPreferencesUtils.saveDevMode(app, true);
        HomeActivity devHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(DEV, drawerTitles(devHome));
        // Clears kills recorded earlier, so the check below sees only the kill from this tap.
        ShadowProcess.clearKilledProcesses();
        tapDrawer(devHome, "完全退出");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void hiddenItemsAreSkippedWhenMappingPositions() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Turning dev mode on asks for confirmation, so the dialog's positive button is pressed,
        // and the looper runs what it posts.
        AppLab.switchDevMode(home, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DEV, drawerTitles(home));
        // Turning it off again needs no dialog here, and the drawer drops the exit item.
        AppLab.switchDevMode(home, null);
        assertEquals(NORMAL, drawerTitles(home));

        List<NavigationAdapter.Item> items = new ArrayList<>();
        for (int id = 1; id <= 5; id++) {
            items.add(new NavigationAdapter.Item("t" + id, R.drawable.ic_nav_home, id));
        }
        NavigationAdapter adapter = new NavigationAdapter(app, items);
        // Hiding ids 1, 3 and 4 out of 1..5 leaves positions 0 and 1 mapped to ids 2 and 5.
        adapter.setItemVisible(1, false);
        adapter.setItemVisible(3, false);
        adapter.setItemVisible(4, false);
        assertEquals(2, adapter.getCount());
        assertEquals(Arrays.asList(2, 5), Arrays.asList(adapter.getMenuId(0), adapter.getMenuId(1)));
        // Showing id 1 again puts it back at position 0, in its original order ahead of 2 and 5.
        adapter.setItemVisible(1, true);
        assertEquals(Arrays.asList(1, 2, 5), Arrays.asList(adapter.getMenuId(0), adapter.getMenuId(1), adapter.getMenuId(2)));
    }

    @Test
    public void homeMenuFromButtonAndMenuKey() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        PopupMenu popup = pressMenuButton(home);
        assertTrue(shadowOf(popup).isShowing());
        // Without dev mode the menu shows only About and Settings.
        assertEquals(ids(R.id.about_menu_id, R.id.preferences_menu_id), visibleIds(popup));
        choose(popup, R.id.about_menu_id);
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        SharedPreferencesUtils.saveDevMode(app, true);
        HomeActivity devHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The menu key opens the same popup, and dev mode adds the full exit.
        devHome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(ids(R.id.about_menu_id, R.id.preferences_menu_id, R.id.fully_exit_menu_id), visibleIds(popup));
        choose(popup, R.id.preferences_menu_id);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(devHome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuTurnedOnInSettingsWorksBackOnHome() {
        SharedPreferencesUtils.saveEnableOverflowMenu(app, false);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // With the overflow menu turned off, the button is gone rather than just invisible.
        assertEquals(View.GONE, home.findViewById(R.id.menu_button).getVisibility());
        // turned on in settings, then back on the home screen
        controller.pause();
        SharedPreferencesUtils.saveEnableOverflowMenu(app, true);
        controller.resume();
        assertTrue(home.findViewById(R.id.menu_button).isShown());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        assertEquals(ids(R.id.about_menu_id, R.id.preferences_menu_id), visibleIds(popup));
        // Dismissed first, so the press below must open a new popup.
        popup.dismiss();
        popup = pressMenuButton(home);
        assertTrue(shadowOf(popup).isShowing());
        choose(popup, R.id.preferences_menu_id);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void comicMenuFollowsDownloadState() throws Exception {
        TestApi.use();
        // The singletons outlive earlier tests: forget any stored or queued copy of this comic.
        DownloadManager downloads = DownloadManager.getInstance(app);
        // Deletes every stored copy of 10002, one per pass, until none is left.
        for (ComicDetail stale; (stale = downloads.getDownloadComic(10002)) != null; ) {
            downloads.deleteDownload(stale);
        }
        DownloadQueue queue = DownloadQueue.getInstance();
        queue.removeComic(10002);
        // A comic with only an id and a name, as little as the screen needs to start.
        Comic comic = new Gson().fromJson("{\"comic_id\":10002,\"name\":\"星河守望者\"}", Comic.class);
        Intent intent = new Intent(app, ComicDetailActivity.class).putExtra(ComicDetailActivity.EXTRA_COMIC, comic);
        // with the API unreachable no detail arrives: the menu opens without Delete
        AtomicBoolean failed = new AtomicBoolean();
        // The dispatcher calls this when no calls are left running, which marks the failed detail
        // request as done.
        App.getOkHttpClient().dispatcher().setIdleCallback(() -> failed.set(true));
        ComicManagerTest.goOffline();
        try {
            ComicDetailActivity offline = Robolectric.buildActivity(ComicDetailActivity.class, intent).setup().get();
            TestApi.waitFor(failed::get);
            assertEquals(ids(R.id.download_menu_id, R.id.preferences_menu_id), visibleIds(pressMenuButton(offline)));
            View menu = offline.findViewById(R.id.menu_button_wrapper);
            // The menu wrapper's right edge matches its parent's width, so it sits flush at the
            // right.
            assertEquals(((View) menu.getParent()).getWidth(), menu.getRight());
        } finally {
            // Removes the callback and restores the stub even when an assertion failed, so later
            // tests are not affected.
            App.getOkHttpClient().dispatcher().setIdleCallback(null);
            TestApi.use();
        }
        ComicDetailActivity detail = Robolectric.buildActivity(ComicDetailActivity.class, intent).setup().get();
        ListView chapters = detail.findViewById(R.id.list_comic_chapter);
        // Online again, the detail arrives with four chapters after the two leading rows.
        TestApi.waitFor(() -> chapters.getAdapter().getCount() == 2 + 4);

        PopupMenu popup = pressMenuButton(detail);
        assertEquals(ids(R.id.download_menu_id, R.id.preferences_menu_id), visibleIds(popup));
        choose(popup, R.id.download_menu_id);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser gets mode 0 and the comic id, and its chapter extra is reused below to queue
        // the comic.
        assertEquals(0, chooser.getIntExtra("extra_mode", -1));
        assertEquals(10002, chooser.getIntExtra("extra_comic_id", -1));

        // Queuing the chapters as the chooser would puts the comic in the queue, which adds Pause
        // to the menu.
        queue.addChapters(comic.name, 10002, chooser.<Chapter>getParcelableArrayListExtra("extra_comic_chapters"));
        try {
            popup = pressMenuButton(detail);
            assertEquals(ids(R.id.download_menu_id, R.id.pause_download_menu_id, R.id.preferences_menu_id), visibleIds(popup));
            choose(popup, R.id.pause_download_menu_id);
            assertTrue(queue.isPaused(10002));

            popup = pressMenuButton(detail);
            // A paused comic shows Continue in place of Pause.
            assertEquals(ids(R.id.download_menu_id, R.id.continue_download_menu_id, R.id.preferences_menu_id), visibleIds(popup));
            choose(popup, R.id.continue_download_menu_id);
            assertFalse(queue.isPaused(10002));
            // Continuing takes the pause off and starts DownloadService again.
            assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        } finally {
            // Takes 10002 off the shared queue and ends the cover load, even when an assertion
            // failed.
            queue.removeComic(10002);
            StoredComics.endCoverLoad(detail);
        }
    }
}
