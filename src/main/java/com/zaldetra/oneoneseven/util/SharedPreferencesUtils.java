/*
 * Reads and writes the app's settings and one-off UI flags in a single private SharedPreferences
 * file named by APP, so every method sees the same stored values. Settings keyed by string
 * resources resolve the resource name on each call, while the internal flags use the constant keys
 * below. Each getter supplies its own default when nothing is stored yet, and each saver writes
 * synchronously with commit(). Search history is stored as one comma-joined string and split back
 * into an array on read.
 */
package com.zaldetra.oneoneseven.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zaldetra.oneoneseven.R;

import java.util.List;

/**
 * Handy methods for working with {@link SharedPreferences}.
 */
public class SharedPreferencesUtils {

    /**
     * Every method opens this same file in MODE_PRIVATE; changing the name would leave previously
     * saved values in the old file unread.
     */
    private static final String APP = "com.zaldetra.oneoneseven_preferences";

    // key
    private static final String DEV_MODE = "dev_mode";
    /**
     * Holds the comma-joined search history string written by saveSearchHistory and split by
     * getSearchHistory.
     */
    private static final String SEARCH_HISTORY = "search_history";
    /**
     * These dismissal and shown flags all default to false, so a fresh install treats each prompt
     * as not yet seen.
     */
    private static final String GUIDE_CLING_DISMISSED = "guide_cling_dismissed";
    private static final String SELECT_ALL_NOTIFICATION_DISMISSED = "select_all_notification_dismissed";
    private static final String HAS_SHOWN_ICON_VOTE = "has_shown_icon_vote";

    /**
     * Defaults to true, so the overflow menu is on until false is saved under the resource-defined
     * key.
     */
    public static boolean getEnableOverflowMenu(@NonNull Context context) {
        return context.getSharedPreferences(APP, Context.MODE_PRIVATE)
                .getBoolean(context.getResources().getString(R.string.key_enable_overflow_menu), true);
    }

    public static void saveEnableOverflowMenu(@NonNull Context context, boolean enable) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getResources().getString(R.string.key_enable_overflow_menu), enable);
        // commit() writes to disk on the calling thread before returning; its boolean result is
        // ignored here.
        editor.commit();
    }


    /**
     * Uses the resource key for the chapter serial number setting and defaults to true when the
     * key is absent.
     */
    public static boolean getShowSerialNumber(@NonNull Context context) {
        return context.getSharedPreferences(APP, Context.MODE_PRIVATE)
                .getBoolean(context.getResources().getString(R.string.key_show_chapter_serial_number), true);
    }

    /**
     * Developer mode is off unless saveDevMode has stored true.
     */
    public static boolean getDevMode(Context context) {
        return context.getSharedPreferences(APP, Context.MODE_PRIVATE)
                .getBoolean(DEV_MODE, false);
    }

    public static void saveDevMode(Context context, boolean enable) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DEV_MODE, enable);
        editor.commit();
    }

    /**
     * Both mobile-network options default to false, while getNotifyNetworkType defaults to true.
     */
    public static boolean getMobileNetworkDownload(@NonNull Context context){
        return context.getSharedPreferences(APP, Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.key_mobile_network_download), false);
    }

    public static boolean getNotifyNetworkType(@NonNull Context context){
        return context.getSharedPreferences(APP, Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.key_notify_network_type), true);
    }

    public static boolean getMobileNetworkLoadHdCover(@NonNull Context context){
        return context.getSharedPreferences(APP, Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.key_mobile_network_load_hd_cover), false);
    }

    /**
     * Returns an empty array rather than null when nothing is stored or an empty string was saved,
     * for example after saving an empty list.
     */
    public static String[] getSearchHistory(@NonNull Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP,
                Context.MODE_PRIVATE);
        String string = sharedPreferences.getString(SEARCH_HISTORY, null);
        if (TextUtils.isEmpty(string)) {
            return new String[]{};
        }
        // String.split drops trailing empty pieces, so a saved "a,b," reads back as [a, b], and an
        // entry that itself contains a comma comes back as separate entries.
        return string.split(",");
    }

    public static void saveSearchHistory(Context context, List<String> list) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Joins entries with commas and no trailing separator: [cat, dog] becomes "cat,dog"; an
        // empty list stores the empty string.
        StringBuffer stringBuffer = new StringBuffer();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (i != size - 1) {
                stringBuffer.append(list.get(i) + ",");
            } else {
                stringBuffer.append(list.get(i));
            }
        }
        edit.putString(SEARCH_HISTORY, stringBuffer.toString());
        // The whole history string is replaced on every save, so the list passed in must already
        // hold every entry to keep.
        edit.commit();
    }

    public static boolean getGuideClingDismissed(@NonNull Context context){
        return context.getSharedPreferences(APP, Context.MODE_PRIVATE)
                .getBoolean(GUIDE_CLING_DISMISSED, false);
    }

    public static void saveGuideClingDismissed(@NonNull Context context, boolean dismissed) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP,
                Context.MODE_PRIVATE);
        // Chaining edit() with commit() writes the single flag synchronously.
        sharedPreferences.edit().putBoolean(GUIDE_CLING_DISMISSED, dismissed).commit();
    }

    public static boolean getSelectAllNotificationDismissed(@NonNull Context context) {
        return context.getSharedPreferences(APP, Context.MODE_PRIVATE)
                .getBoolean(SELECT_ALL_NOTIFICATION_DISMISSED, false);
    }

    public static void saveSelectAllNotificationDismissed(@NonNull Context context, boolean dismissed){
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP,
                Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(SELECT_ALL_NOTIFICATION_DISMISSED, dismissed).commit();
    }

    public static boolean getHasShownIconVote(@NonNull Context context) {
        return context.getSharedPreferences(APP, Context.MODE_PRIVATE)
                .getBoolean(HAS_SHOWN_ICON_VOTE, false);
    }

    public static void saveHasShownIconVote(@NonNull Context context, boolean shown) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP,
                Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(HAS_SHOWN_ICON_VOTE, shown).commit();
    }
}
