/*
 * Hosts a settings screen. The activity makes the window translucent, fits the title bar to the
 * insets, gives it a back arrow, and adds a SettingsFragment to content_frame unless a restored
 * one is already there. The fragment loads preferences from XML and shows "calculating" summaries.
 * It then either asks for storage permission or starts GetDownloadSizeTask, which measures the
 * download directory and the Glide photo cache off the main thread and writes both sizes into
 * preference summaries. Permission results reach the activity and are passed on to the fragment,
 * which restarts the size task with or without download-directory access.
 */
package com.zaldetra.oneoneseven.ui.activity;

import adrt.ADRTLogCatReader;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.bumptech.glide.Glide;
import com.zaldetra.oneoneseven.App;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.util.AppLab;
import com.zaldetra.oneoneseven.util.FileUtils;
import com.zaldetra.oneoneseven.util.Utils;

import java.io.File;
import java.math.BigDecimal;

public class PreferenceActivity extends BaseActivity {

    /**
     * Only permission results carrying this request code are passed on to the fragment; any other
     * code goes to the superclass.
     */
    private static final int REQUEST_STORAGE = 0;
    private View rootView;
    private View container;
    private View titleLayout;
    private ImageButton ibtnBack;
    private TextView tvTitle;
    private SettingsFragment fragment;

    /**
     * Answers false for every menuId, so BaseActivity gets the same answer for all menus on this
     * screen.
     */
    @Override public boolean shouldShowMenu(int menuId) {
        return false;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);

        rootView = findViewById(R.id.preference_root);
        container = findViewById(R.id.content_frame);
        titleLayout = findViewById(R.id.title_bar);
        ibtnBack = (ImageButton) findViewById(R.id.ibtn_navigation);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        // The translucent window is only set from Lollipop on; initPadding then moves the title
        // bar down so it does not sit under the system bar area.
        if(Utils.hasLollipop()) {
            Utils.setWindowTranslucent(rootView);
        }

        // Both init calls must run after the findViewById lookups above, since they use rootView,
        // titleLayout, ibtnBack and tvTitle.
        initPadding();
        initTitleBar();

        // A new fragment is built on every onCreate but committed only when content_frame is
        // empty. After recreation the framework restores the old fragment, so the fragment field
        // then holds an instance that was never added.
        fragment = new SettingsFragment();
        if(getFragmentManager().findFragmentById(R.id.content_frame) == null) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    /**
     * On Lollipop the title's top margin follows the top system inset each time insets are
     * dispatched. On KitKat a fixed 24 dp top margin is set instead. Below KitKat the margin stays
     * as in the layout.
     */
    private void initPadding() {
        if(Utils.hasLollipop()) {
            rootView.setOnApplyWindowInsetsListener(new TitleInsetsListener());
        } else if(Utils.hasKitkat()) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout
                    .getLayoutParams();
            params.topMargin = Utils.dpToPx(this, 24);
            titleLayout.setLayoutParams(params);
        }
    }

    private void initTitleBar() {
        tvTitle.setText(R.string.settings);

        // A thin white MaterialMenuDrawable is put in the ARROW state, so the navigation button
        // shows a back arrow; BackClickListener finishes the activity.
        final MaterialMenuDrawable drawable = new MaterialMenuDrawable(this, Color.WHITE,
                MaterialMenuDrawable.Stroke.THIN);
        drawable.setIconState(MaterialMenuDrawable.IconState.ARROW);
        ibtnBack.setImageDrawable(drawable);
        ibtnBack.setOnClickListener(new BackClickListener());
    }

    @TargetApi(Build.VERSION_CODES.M) @Override public void onRequestPermissionsResult
            (int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_STORAGE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // After recreation the result belongs to the restored fragment in content_frame, not
            // to the new one made in onCreate.
            ((SettingsFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                    .onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    class BackClickListener implements View.OnClickListener {

        @Override public void onClick(View v) {
            finish();
        }
    }

    /**
     * Sets the title bar's top margin to the current top system window inset, so an inset of 72 px
     * gives a 72 px margin. It runs again on each inset dispatch, so the margin stays current.
     */
    class TitleInsetsListener implements View.OnApplyWindowInsetsListener {
        @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout
                    .getLayoutParams();
            params.topMargin = insets.getSystemWindowInsetTop();
            titleLayout.setLayoutParams(params);
            // Only the stable insets are consumed; the system window insets in the returned object
            // still reach the child views, where ListInsetsListener reads the bottom one.
            return insets.consumeStableInsets();
        }
    }

    /**
     * Static nested class, so the framework can recreate the fragment through its no-argument
     * constructor when the activity is rebuilt.
     */
    public static class SettingsFragment extends PreferenceFragment {

        private Preference clearCachePreference;
        private Preference downloadSpacePreference;
        /**
         * Localized label put before every size summary, as "label: 1.5 MB".
         */
        private String usedSpace;
        /**
         * Set to true in onPostExecute when the measured cache size is above zero and back to
         * false after a clear; ClearCacheClickListener only acts while it is true.
         */
        private boolean canClearDiskCache;
        private String versionInfo;

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            usedSpace = getActivity().getResources().getString(R.string.used_space);
            downloadSpacePreference = findPreference(getActivity().getString(R.string
                    .key_download_space));
            clearCachePreference = findPreference(getActivity().getString(R.string.key_cache_space));
            String calculating = getActivity().getResources().getString(R.string.calculating);
            clearCachePreference.setSummary(usedSpace + ": " + calculating);
            downloadSpacePreference.setSummary(usedSpace + ": " + calculating);

            // When storage permission is still needed, measuring waits until
            // onRequestPermissionsResult restarts it. Otherwise the task starts at once and
            // measures both directories.
            if (Utils.checkNeedsStoragePermission(getActivity())) {
                Utils.requestStoragePermission(getActivity());
            } else {
                new GetDownloadSizeTask(true).execute();
            }
            clearCachePreference.setOnPreferenceClickListener(new ClearCacheClickListener());

            // The version name is followed by " build" and the version code, with no space before
            // the code.
            versionInfo = App.getVersionName(getActivity()) + " build" + App.getVersionCode(getActivity());
            Preference versionPreference = findPreference(getActivity().getString(R.string
                    .key_app_version));
            versionPreference.setSummary(versionInfo);
            versionPreference.setOnPreferenceClickListener(new VersionClickListener());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
                savedInstanceState) {
            // The list's bottom padding is grown so the last rows can scroll clear of the bottom
            // inset. On Lollipop the amount comes from the insets, through ListInsetsListener. On
            // KitKat it is added once from Utils.getNavigationBarHeight. setClipToPadding(false)
            // lets rows draw into that padding.
            View v = super.onCreateView(inflater, container, savedInstanceState);
            ListView list = (ListView) v.findViewById(android.R.id.list);

            if (Utils.hasLollipop() && v != null && list != null) {
                v.setOnApplyWindowInsetsListener(new ListInsetsListener(list));
            } else if (Utils.hasKitkat() && v != null && list != null) {
                list.setClipToPadding(false);
                list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight
                        (), list.getPaddingBottom() + Utils.getNavigationBarHeight(getActivity()));
            }

            return v;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Only a single granted result counts as granted. An empty array, as from a cancelled
            // request, falls to the else branch.
            if (grantResults.length == 1 && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED) {
                new GetDownloadSizeTask(true).execute();
            } else {
                // With canReadStorage false the task skips the download directory and never
                // publishes progress, so this message stays in place; only the cache size is
                // filled in.
                downloadSpacePreference.setSummary(getActivity().getResources().getString(R.string
                        .can_not_read_download_dir));
                new GetDownloadSizeTask(false).execute();
            }
        }

        /**
         * Holds the uptimes of the last five version-row clicks, oldest first.
         */
        long[] mHits = new long[5];
        /**
         * Each call shifts the array left by one and puts the current uptime last. Dev mode
         * switches when the oldest of the five is at most 700 ms old. Example: clicks at 1000,
         * 1150, 1300, 1450 and 1600 ms give mHits[0] = 1000 ≥ 1600 − 700 = 900, so it switches.
         * Resetting to zeros means five fresh clicks are needed for the next switch, as long as
         * uptime exceeds 700 ms.
         */
        public void fiveClickToEnableDevMode() {
            System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
            mHits[mHits.length - 1] = SystemClock.uptimeMillis();
            if (mHits[0] >= (SystemClock.uptimeMillis() - 700)) {
                AppLab.switchDevMode(getActivity(), new DevModeSwitchListener());
                mHits = new long[5];
            }
        }

        class DevModeSwitchListener implements AppLab.OnDevModeSwitchListener {
            @Override public void onSwitched(boolean on) {
            }
        }

        /**
         * Inner, not static, so its main-thread callbacks can write the fragment's preferences and
         * canClearDiskCache.
         */
        public class GetDownloadSizeTask extends AsyncTask<Void, Float, Float> {

            private boolean canReadStorage;
            private Context context;

            GetDownloadSizeTask(boolean canReadStorage) {
                this.canReadStorage = canReadStorage;
                // The application context stays usable after the user leaves the screen.
                context = getActivity().getApplicationContext();
            }

            /**
             * The download directory is measured only when it is readable. Its size goes out
             * through publishProgress, so its summary updates before the slower cache measurement
             * ends; the cache size is the task's result. Bytes are divided by 1024 twice as a
             * float and rounded half-up to two decimals. For example, 1,000,000 bytes gives
             * 0.9536… and then 0.95.
             */
            @Override protected Float doInBackground(Void... params) {
                if (canReadStorage) {
                    long spaceBytes = FileUtils.getDirSize(new File(FileUtils.getDownloadPath()));
                    float spaceMB = new BigDecimal((float) spaceBytes / 1024 / 1024).setScale
                            (2, BigDecimal.ROUND_HALF_UP).floatValue();
                    publishProgress(spaceMB);
                }
                long spaceBytes = FileUtils.getDirSize(Glide.getPhotoCacheDir(context));
                float spaceMB = new BigDecimal((float) spaceBytes / 1024 / 1024).setScale(2,
                        BigDecimal.ROUND_HALF_UP).floatValue();
                return spaceMB;
            }

            @Override protected void onProgressUpdate(Float... values) {
                super.onProgressUpdate(values);
                downloadSpacePreference.setSummary(usedSpace + ": " + values[0] + " MB");
            }

            @Override protected void onPostExecute(Float result) {
                super.onPostExecute(result);
                // A result of zero leaves the flag as it was. The click-to-clear hint is shown
                // only while the flag is true.
                if (result > 0) {
                    canClearDiskCache = true;
                }
                clearCachePreference.setSummary(usedSpace + ": " + result + " MB "
                        + (canClearDiskCache ? context.getResources().getString(R.string.click_to_clear) : ""));
            }
        }

        class ClearCacheClickListener implements Preference.OnPreferenceClickListener {
            /**
             * Clears only after a positive size was measured. The summary is then set straight to
             * 0.00 MB without measuring again. Returning false leaves the click unconsumed.
             */
            @Override public boolean onPreferenceClick(Preference preference) {
                if (canClearDiskCache) {
                    AppLab.clearCache(getActivity());
                    canClearDiskCache = false;
                    clearCachePreference.setSummary(usedSpace + ": 0.00 MB");
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string
                            .cleared_cache), Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        class VersionClickListener implements Preference.OnPreferenceClickListener {
            @Override public boolean onPreferenceClick(Preference preference) {
                // Each tap on the version row counts toward the five-click window in
                // fiveClickToEnableDevMode.
                fiveClickToEnableDevMode();
                return false;
            }
        }

        /**
         * The list's original bottom padding is recorded once in the constructor, so repeated
         * inset dispatches add to that base instead of piling up. With a base of 16 px and a
         * bottom inset of 96 px, the padding is 112 px every time.
         */
        class ListInsetsListener implements View.OnApplyWindowInsetsListener {
            private final ListView listView;
            private final int paddingBottom;

            ListInsetsListener(ListView listView) {
                this.listView = listView;
                paddingBottom = listView.getPaddingBottom();
            }

            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                listView.setClipToPadding(false);
                listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView
                        .getPaddingRight(), paddingBottom + insets
                        .getSystemWindowInsetBottom());
                return insets.consumeStableInsets();
            }
        }
    }

}
