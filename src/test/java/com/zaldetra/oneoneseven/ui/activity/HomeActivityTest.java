/*
 * Robolectric tests that drive HomeActivity as a user would: clicking the search card, typing into
 * et_search, pressing Enter, tapping suggestions, feeding voice results and recreating the
 * activity. Each test then checks views, started intents, dialogs, toasts and saved preferences.
 * setUp runs TestApi.use() and clears the static suggestion manager, and start() returns only
 * after the shared DownloadManager has loaded its downloads. settle() and until() advance the main
 * looper's fake clock. Results are read from rv_search_result, whose adapter holds a header at
 * position 0, one item per comic, and a trailing item with a pb_loading view.
 */
package com.zaldetra.oneoneseven.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldetra.oneoneseven.App;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.DownloadManager;
import com.zaldetra.oneoneseven.data.SearchSuggestionManager;
import com.zaldetra.oneoneseven.data.StoredComics;
import com.zaldetra.oneoneseven.data.bean.Comic;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;


@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApi.use();
        app = RuntimeEnvironment.getApplication();
        // the history is kept by one manager per process, which would outlive each test's app
        Field manager = SearchSuggestionManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        // The field is static, so null works as the target of set; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        manager.set(null, null);
    }

    private HomeActivity start() throws Exception {
        // Starts HomeActivity through the package's launcher intent, as a tap on the app icon
        // would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        // Waiting here means a test's first search never runs before the stored downloads are
        // listed.
        TestApi.waitFor(() -> DownloadManager.getInstance(app).hasLoadedDownloads());
        return a;
    }

    /**
     * One second of fake time runs every main-looper task due by then, delayed posts included.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Advances the main looper by 100 ms before each check, so results that other threads post to
     * the main thread are delivered between polls; how long it polls is up to TestApi.waitFor.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        TestApi.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /**
     * Clicking the card enters search state; the settle runs whatever the click posted.
     */
    private static void tapSearchCard(HomeActivity a) {
        a.findViewById(R.id.card_view_search).performClick();
        settle();
    }

    /**
     * setText fires the field's text watchers as typing would, so suggestions are filtered by the
     * time the settle returns.
     */
    private static void type(HomeActivity a, String text) {
        ((EditText) a.findViewById(R.id.et_search)).setText(text);
        settle();
    }

    /**
     * Both the down and the up event of Enter go through the activity's dispatchKeyEvent, so a
     * handler listening for either one sees the key.
     */
    private static void enter(HomeActivity a, String text) {
        type(a, text);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    /**
     * Gives null while the grid is not inflated or the position has no bound holder, for example
     * after scrolling away, so polling callers need no null checks; the id must name a TextView in
     * that item.
     */
    private static String text(HomeActivity a, int position, int id) {
        RecyclerView grid = a.findViewById(R.id.rv_search_result);
        RecyclerView.ViewHolder holder = grid == null ? null : grid.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Waits for a count of names.length + 2 (the header, the names and one trailing item) and for
     * the given header text. For one name such as 猫咪咖啡馆 the count is 3, and for none it is 2. The
     * names are then checked in order from position 1.
     */
    private static void showsResults(HomeActivity a, String header, String... names) throws Exception {
        until(() -> a.findViewById(R.id.rv_search_result) != null
                && ((RecyclerView) a.findViewById(R.id.rv_search_result)).getAdapter().getItemCount() == names.length + 2
                && header.equals(text(a, 0, R.id.tv_search_result_header)));
        assertTrue(a.findViewById(R.id.rv_search_result).isShown());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(a, i + 1, R.id.tv_comic_name));
        }
    }

    /**
     * A list that is not VISIBLE gives an empty array even if its adapter still holds items, so
     * hidden suggestions count as none.
     */
    private static String[] suggestions(HomeActivity a) {
        ListView list = a.findViewById(R.id.list_search_suggestion);
        String[] items = new String[list.getVisibility() == View.VISIBLE ? list.getCount() : 0];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) list.getItemAtPosition(i);
        }
        return items;
    }

    @Test
    public void firstStartShowsHomeWithAboutOnTopOnlyOnce() throws Exception {
        HomeActivity first = start();
        assertTrue(first.findViewById(R.id.card_view_search).isShown());
        assertTrue(first.findViewById(R.id.ibtn_navigation).isShown());
        assertTrue(first.findViewById(R.id.menu_button).isShown());
        assertEquals("搜索你想看的漫画", ((TextView) first.findViewById(R.id.tv_search_alert)).getText().toString());
        Intent about = shadowOf(first).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Running AboutActivity through setup() is what lets the second start() show home alone,
        // as the assertNull below checks.
        Robolectric.buildActivity(AboutActivity.class, about).setup();

        HomeActivity second = start();
        assertTrue(second.findViewById(R.id.card_view_search).isShown());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void tapOnAResultRightAfterAnUpdateDoesNotCrash() throws Exception {
        HomeActivity a = start();
        // Each call removes one started intent, so the About launch is drained and the intent read
        // below can only come from the taps.
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
        tapSearchCard(a);
        enter(a, "猫");
        showsResults(a, "找到1条相关结果", "猫咪咖啡馆");
        RecyclerView grid = a.findViewById(R.id.rv_search_result);
        // Taken from the holder at position 1 before the change, so the first click lands on a
        // view the grid has not rebound yet.
        View comic = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.comic_item_clickable_view);
        // the results change, as every search answer does, and the tap comes before the next layout
        grid.getAdapter().notifyDataSetChanged();
        comic.performClick();
        settle();
        comic = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.comic_item_clickable_view);
        comic.performClick();
        // Only one detail screen may start across both clicks; if the early and the late tap each
        // started one, the assertNull below fails.
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ComicDetailActivity.class.getName(), detail.getComponent().getClassName());
        // 10003 is the comic_id the test API gives for 猫咪咖啡馆, so the intent carries the clicked
        // result.
        assertEquals(10003, ((Comic) detail.getParcelableExtra(ComicDetailActivity.EXTRA_COMIC)).comic_id);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void searchShowsDownloadedFirstThenApiPages() throws Exception {
        HomeActivity a = start();
        // stored after the start, so the shared DownloadManager does not list them in later tests
        StoredComics.store(10004);
        StoredComics.store(10006);

        tapSearchCard(a);
        enter(a, "世界");
        // both are stored, so page 2 (10004, 10006) adds nothing: the footer follows page 1
        until(() -> {
            RecyclerView grid = a.findViewById(R.id.rv_search_result);
            // Six items are the header, the two stored comics, two comics from API page 1, and the
            // footer at position 5. Scrolling there binds the footer, whose pb_loading goes GONE
            // once loading has ended.
            if (grid == null || grid.getAdapter().getItemCount() < 6) return false;
            grid.scrollToPosition(5);
            RecyclerView.ViewHolder footer = grid.findViewHolderForAdapterPosition(5);
            return footer != null && footer.itemView.findViewById(R.id.pb_loading).getVisibility() == View.GONE;
        });
        ((RecyclerView) a.findViewById(R.id.rv_search_result)).scrollToPosition(0);
        settle();
        // Compared as sets, so either order of the two stored comics passes.
        assertEquals(new HashSet<>(Arrays.asList("世界尽头的花园", "平行世界日记")),
                new HashSet<>(Arrays.asList(text(a, 1, R.id.tv_comic_name), text(a, 2, R.id.tv_comic_name))));
        // The stored names are passed in the order shown, so this checks a count of 6, the header
        // text, and that the API comics follow them.
        showsResults(a, "找到4条相关结果", text(a, 1, R.id.tv_comic_name), text(a, 2, R.id.tv_comic_name),
                "异世界的旅人", "星河守望者");
    }

    @Test
    public void searchWithoutAnAnswerEndsCleanly() throws Exception {
        HomeActivity a = start();
        String port = System.getProperty("http.proxyPort");
        // silent accepts connections but never replies; closed is bound and then closed, so its
        // port refuses connections.
        try (ServerSocket silent = new ServerSocket(0)) {
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            // Drops pooled connections so the next request opens a new one through the new proxy
            // port instead of reusing an open one.
            App.getOkHttpClient().connectionPool().evictAll();
            tapSearchCard(a);
            enter(a, "世界");
            showsResults(a, "找到0条相关结果");
            until(() -> ((RecyclerView) a.findViewById(R.id.rv_search_result)).findViewHolderForAdapterPosition(1)
                    .itemView.findViewById(R.id.pb_loading).getVisibility() == View.GONE);

            // leaving search while the API has not answered yet
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            enter(a, "猫");
            until(() -> a.findViewById(R.id.rv_search_result).isShown());
            // Timeouts of 10 s make accept and read throw SocketTimeoutException instead of
            // hanging the test when nothing arrives.
            silent.setSoTimeout(10000);
            // Returns once the app's request has connected, so the search is in flight when back
            // is pressed.
            Socket request = silent.accept();
            request.setSoTimeout(10000);
            a.onBackPressed();
            // read gives -1 only when the app's side closes the connection; if the connection
            // stays open for 10 s the read throws and the test fails.
            while (request.getInputStream().read() != -1) {
            }
            request.close();
            // Twenty rounds of one second of fake time plus 50 ms of real time give a late
            // callback the chance to arrive; every round checks that home stays shown and the
            // results stay hidden.
            for (int i = 0; i < 20; i++) {
                settle();
                Thread.sleep(50);
                assertTrue(a.findViewById(R.id.tv_search_alert).isShown());
                assertFalse(a.findViewById(R.id.rv_search_result).isShown());
            }
        } finally {
            // Restored even when an assertion fails, so later tests keep the original proxy port.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void searchHistoryIsSavedSuggestedAndRemovable() throws Exception {
        HomeActivity a = start();
        tapSearchCard(a);
        enter(a, "猫");
        showsResults(a, "找到1条相关结果", "猫咪咖啡馆");
        enter(a, "青木");
        showsResults(a, "找到2条相关结果", "异世界的旅人", "平行世界日记");
        a.onBackPressed();
        // History is saved newest first: 青木, searched last, comes before 猫.
        until(() -> Arrays.equals(new String[]{"青木", "猫"}, SharedPreferencesUtils.getSearchHistory(app)));

        HomeActivity b = start();
        tapSearchCard(b);
        assertArrayEquals(new String[]{"青木", "猫"}, suggestions(b));
        // 青木 matches 木 though it does not start with it, so the match is not by prefix.
        type(b, "木");
        assertArrayEquals(new String[]{"青木"}, suggestions(b));
        ListView list = b.findViewById(R.id.list_search_suggestion);
        View row = list.getChildAt(0);
        // A real touch at the row's centre (x = width / 2, y = top + height / 2) is used instead
        // of performItemClick, which in typedCommandsRun runs the chosen entry; the asserts below
        // expect this tap to remove 青木 from the history.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        settle();
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
        assertArrayEquals(new String[]{}, suggestions(b));
        type(b, "");
        assertArrayEquals(new String[]{"猫"}, suggestions(b));
        type(b, "#");
        // A lone # lists the four commands in this order, with no history entry among them.
        assertArrayEquals(new String[]{"#clear-cache", "#clear-memory", "#dev", "#fully-exit"}, suggestions(b));
    }

    @Test
    public void typedCommandsRun() throws Exception {
        HomeActivity a = start();
        tapSearchCard(a);
        enter(a, "#dev");
        // With dev mode off, #dev asks first, and only the positive button turns it on.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(SharedPreferencesUtils.getDevMode(app));
        assertEquals("开发者模式已开启", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.et_search).isShown());

        tapSearchCard(a);
        enter(a, "#dev");
        assertFalse(SharedPreferencesUtils.getDevMode(app));
        assertEquals("开发者模式已关闭", ShadowToast.getTextOfLatestToast());
        // Turning dev mode off shows no new dialog: the latest one is still the first.
        assertEquals(dialog, ShadowAlertDialog.getLatestDialog());

        tapSearchCard(a);
        enter(a, "#clear-memory");
        assertEquals("内存缓存已清除", ShadowToast.getTextOfLatestToast());

        tapSearchCard(a);
        type(a, "#clear-c");
        ListView list = a.findViewById(R.id.list_search_suggestion);
        // Only #clear-cache matches #clear-c, so row 0 is that command, and picking it runs it
        // just as Enter would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

        tapSearchCard(a);
        // ShadowProcess records killProcess instead of ending the test JVM; this check makes sure
        // nothing was killed earlier.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        enter(a, "#fully-exit");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void voiceResultIsSearchedAtOnce() throws Exception {
        HomeActivity a = start();
        a.findViewById(R.id.ibtn_voice_search).performClick();
        Intent voice = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        // Of the two candidates only the first, 少年, is searched and put in the field, as the
        // asserts show.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("少年", "少女")));
        shadowOf(a).receiveResult(voice, HomeActivity.RESULT_OK, result);
        showsResults(a, "找到3条相关结果", "异世界的旅人", "剑与少年", "少年棋士");
        assertEquals("少年", ((EditText) a.findViewById(R.id.et_search)).getText().toString());

        // the same keyword again, now in search state: from the first page, as Enter does
        a.findViewById(R.id.ibtn_voice_search).performClick();
        assertEquals("", ((EditText) a.findViewById(R.id.et_search)).getText().toString());
        a.findViewById(R.id.ibtn_voice_search).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, HomeActivity.RESULT_OK, result);
        // the searching view, inflated from its stub just before the alert text, hides when the local result is in
        ViewGroup root = (ViewGroup) a.findViewById(R.id.tv_search_alert).getParent();
        View searching = root.getChildAt(root.indexOfChild(a.findViewById(R.id.tv_search_alert)) - 1);
        // The view must be visible right after the result is delivered, before any settle, and
        // hide later once polling runs the looper.
        assertTrue(searching.isShown());
        until(() -> !searching.isShown());
        showsResults(a, "找到3条相关结果", "异世界的旅人", "剑与少年", "少年棋士");
    }

    @Test
    public void searchStateKeepsTheNavigationButtonAcrossRecreation() throws Exception {
        // Built through a controller so the same activity can be recreated, which start() does not
        // allow.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        tapSearchCard(controller.get());
        // the screen is rotated while in search state
        controller.recreate();
        settle();
        HomeActivity a = controller.get();
        View navigation = a.findViewById(R.id.ibtn_navigation);
        // The button stays shown after recreation, now acting as the back arrow of search state.
        assertTrue(navigation.isShown());
        // the back arrow leaves search state; the button then opens the drawer again
        navigation.performClick();
        settle();
        // The home alert is shown again, so the click left search state.
        assertTrue(a.findViewById(R.id.tv_search_alert).isShown());
        assertTrue(navigation.isShown());
    }
}
