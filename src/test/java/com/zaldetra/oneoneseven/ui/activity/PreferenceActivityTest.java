/*
 * Robolectric tests of PreferenceActivity's settings fragment. They cover sizes measured into
 * summaries, switches saved through SharedPreferencesUtils, cache clearing, five quick version
 * taps for dev mode, a denied storage permission, recreation before that answer, and measurements
 * that finish after the activity is destroyed. makeFile builds files of exact sizes, and open()
 * advances the main looper by a second before fetching the fragment from content_frame. tap()
 * finds a preference's row in the list adapter and clicks it. Sizes are measured by background
 * tasks, so tests poll with TestApi.waitFor or hold the AsyncTask executor.
 */
package com.zaldetra.oneoneseven.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.util.FileUtils;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {
    /**
     * Read at construction; JUnit builds a new instance for each test, so each test gets its own
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setLength gives a file of exactly size bytes without writing data; for example 1572864 bytes
     * is 1.5 × 1048576 and shows as 1.5 MB.
     */
    private static void makeFile(File file, long size) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
    }

    private static PreferenceFragment open(PreferenceActivity activity) {
        // A phone's uptime is far past the 700 ms tap window; the fake clock starts near zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Preference pref(PreferenceFragment fragment, int keyRes) {
        return fragment.findPreference(app.getString(keyRes));
    }

    /**
     * The row is built fresh with getView and clicked through the list, the path a user's tap
     * takes to the preference. Rows are matched by identity, and a preference with no row throws
     * AssertionError.
     */
    private static void tap(PreferenceFragment fragment, Preference preference) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                View row = adapter.getView(i, null, list);
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    @Test
    public void settingsShowSpaceSwitchesClearCacheAndVersion() throws Exception {
        TestApi.use();
        makeFile(new File(FileUtils.getDownloadPath(), "1/x"), 1572864);
        makeFile(new File(Glide.getPhotoCacheDir(app), "x"), 1048576);
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        final PreferenceFragment fragment = open(activity);
        final Preference cache = pref(fragment, R.string.key_cache_space);
        // The cache summary gains 点击清除 once the measured cache is not empty; the empty cache in
        // the denied-storage test shows none.
        TestApi.waitFor(() -> cache.getSummary().toString().contains("点击清除"));
        assertEquals("已用空间: 1.5 MB", pref(fragment, R.string.key_download_space).getSummary().toString());
        assertEquals("已用空间: 1.0 MB 点击清除", cache.getSummary().toString());
        assertEquals("1.0 build1", pref(fragment, R.string.key_app_version).getSummary().toString());

        SwitchPreference overflow = (SwitchPreference) pref(fragment, R.string.key_enable_overflow_menu);
        // The overflow menu switch starts on; one tap turns it off and saves false.
        assertTrue(overflow.isChecked());
        tap(fragment, overflow);
        assertFalse(overflow.isChecked());
        assertFalse(SharedPreferencesUtils.getEnableOverflowMenu(app));
        SharedPreferencesUtils.saveHasShownIconVote(app, true);
        // HomeActivity built afterwards reads the saved switch, so its menu button is GONE.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.menu_button).getVisibility());
        tap(fragment, pref(fragment, R.string.key_mobile_network_download));
        assertTrue(SharedPreferencesUtils.getMobileNetworkDownload(app));

        tap(fragment, cache);
        // After clearing, the summary shows two decimals (0.00 MB), while a measured empty cache
        // shows 0.0 MB, so the two paths format differently.
        assertEquals("已用空间: 0.00 MB", cache.getSummary().toString());
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

        Preference version = pref(fragment, R.string.key_app_version);
        // The fake clock does not move between these taps, so all five fall within the 700 ms
        // window and open the dev mode dialog.
        for (int i = 0; i < 5; i++) {
            tap(fragment, version);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.enable_dev_mode_alert), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the click before the saved flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SharedPreferencesUtils.getDevMode(app));
    }

    @Test
    public void versionTapsCountOnlyWhenFiveAreQuick() {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        PreferenceFragment fragment = open(activity);
        Preference version = pref(fragment, R.string.key_app_version);
        for (int i = 0; i < 4; i++) {
            tap(fragment, version);
        }
        // 800 ms is past the 700 ms window: taps 1 to 4 lapse, the next tap starts a new run, and
        // four more make five, which opens the dialog below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        tap(fragment, version);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < 4; i++) {
            tap(fragment, version);
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // In dev mode five quick taps turn it off at once, without a dialog.
        SharedPreferencesUtils.saveDevMode(app, true);
        // Clears the remembered dialog so the assertNull below proves no new dialog appears.
        ShadowAlertDialog.reset();
        for (int i = 0; i < 5; i++) {
            tap(fragment, version);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(SharedPreferencesUtils.getDevMode(app));
        assertEquals(app.getString(R.string.dev_mode_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedStorageStillMeasuresCacheAndEmptyCacheIsNotCleared() throws Exception {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        final PreferenceFragment fragment = open(activity);
        // The first start asks for WRITE_EXTERNAL_STORAGE; the answer is then given by calling
        // onRequestPermissionsResult directly with request code 0.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        final Preference cache = pref(fragment, R.string.key_cache_space);
        TestApi.waitFor(() -> cache.getSummary().toString().contains("MB"));
        // With storage denied the download folder is not measured, but the cache still is.
        assertEquals("无法读取下载目录", pref(fragment, R.string.key_download_space).getSummary().toString());
        assertEquals("已用空间: 0.0 MB", cache.getSummary().toString().trim());
        tap(fragment, cache);
        // Tapping an empty cache clears nothing: no toast is shown and the summary stays the same.
        assertNull(ShadowToast.getLatestToast());
        assertEquals("已用空间: 0.0 MB", cache.getSummary().toString().trim());
    }

    @Test
    public void recreatedSettingsTakeThePermissionResult() throws Exception {
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        // the screen is rotated before the user answers the storage request
        controller.recreate();
        PreferenceActivity activity = controller.get();
        final PreferenceFragment fragment = open(activity);
        // The answer goes to the recreated instance, whose download summary is set at once,
        // without waiting.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("无法读取下载目录", pref(fragment, R.string.key_download_space).getSummary().toString());
        final Preference cache = pref(fragment, R.string.key_cache_space);
        TestApi.waitFor(() -> cache.getSummary().toString().contains("MB"));
    }

    @Test
    public void sizesMeasuredAfterLeavingSettingsStillArrive() throws Exception {
        TestApi.use();
        makeFile(new File(FileUtils.getDownloadPath(), "1/x"), 1572864);
        makeFile(new File(Glide.getPhotoCacheDir(app), "x"), 1048576);
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected in held instead of being run, so no size is measured before
        // the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        PreferenceFragment fragment = open(controller.get());
        Preference download = pref(fragment, R.string.key_download_space);
        Preference cache = pref(fragment, R.string.key_cache_space);
        // the user leaves before the sizes are measured
        controller.pause().stop().destroy();
        // An index loop rather than for-each, so tasks added to held while others run are run too,
        // without a ConcurrentModificationException.
        for (int i = 0; i < held.size(); i++) {
            held.get(i).run();
        }
        // Delivers the results the tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The preferences captured before destroy still receive their summaries, so results
        // arriving after the activity is gone are neither lost nor fatal.
        assertEquals("已用空间: 1.5 MB", download.getSummary().toString());
        assertEquals("已用空间: 1.0 MB 点击清除", cache.getSummary().toString());
    }
}
