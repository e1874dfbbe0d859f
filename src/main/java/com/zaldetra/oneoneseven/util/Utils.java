/*
 * Collects static Android helpers for launcher components, unit conversion, API-level checks,
 * runtime permissions, and system bar and fullscreen control. Version checks gate calls to newer
 * APIs: the light status bar flag needs Marshmallow, translucent layout needs Lollipop and
 * immersive hiding needs KitKat. Permission requests pass the request code constants, which come
 * back in the activity's permission result callback so callers can tell storage from audio. Screen
 * size is measured once and cached in static fields shared by all callers.
 */
package com.zaldetra.oneoneseven.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.zaldetra.oneoneseven.R;

public class Utils {

    static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
    /**
     * Passed as the request code to requestPermissions; the activity's onRequestPermissionsResult
     * receives the same value to identify which request answered.
     */
    public static final int REQUEST_CODE_STORAGE = 0;
    public static final int REQUEST_CODE_RECORD_AUDIO = 1;
    /**
     * Zero means not yet measured; after the first measurement, later calls reuse the cached
     * value.
     */
    private static int screenHeight;
    private static int screenWidth;

    /**
     * Enables the named component and keeps the app running via DONT_KILL_APP; no other
     * component's enabled state is changed here.
     */
    public static void changeLauncherIcon(Activity activity, String activityName) {
        PackageManager pm  = activity.getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(activity.getBaseContext(), activityName);
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    }

    /**
     * Converts a dp value to pixels
     *
     * @param context - context
     * @param dp      - dp count for converting
     * @return int pixel count
     */
    public static int dpToPx(Context context, float dp) {
        // Rounds to nearest by adding 0.5 before truncating: 3dp at density 1.5 gives 4.5 + 0.5 =
        // 5.0, so 5px.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Checks if the current device is Android 4.4 and higher
     *
     * @return boolean value
     */
    public static boolean hasKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public final boolean checkNeedsRecordAudioPermission(Activity activity) {
        // True means a request is still needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkNeedsStoragePermission(Activity activity) {
        // Below Jelly Bean this returns false, treating the permission as not needing a request;
        // otherwise it is true until WRITE_EXTERNAL_STORAGE is granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void requestRecordAudioPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO);
    }

    public static void setLightStatusBar(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ORing keeps the other system UI flags already set on the view; below Marshmallow the
            // call does nothing.
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void clearLightStatusBar(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Masking with the complement clears only the light status bar bit and leaves other
            // flags intact.
            view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

    }

    /**
     * Get the screen height in pixels
     */
    public static int getScreenHeight(Context context) {
        // The cache is filled from the first context passed in and never refreshed, so the height
        // reflects the display size at that first call, for example before any rotation.
        if (screenHeight == 0) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point p = new Point();
            // getSize reports the usable display size, which can exclude system decor such as the
            // navigation bar.
            display.getSize(p);
            screenHeight = p.y;
        }
        return screenHeight;
    }

    /**
     * Get the screen width in pixels
     */
    public static int getScreenWidth(Context context) {
        // Cached independently of the height, so the two values may come from measurements taken
        // at different times or orientations.
        if (screenWidth == 0) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point p = new Point();
            display.getSize(p);
            screenWidth = p.x;
        }
        return screenWidth;
    }

    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        // Looks up the platform's own dimension resource by name; if it does not exist,
        // getIdentifier returns 0 and getDimensionPixelSize throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    public static void setWindowTranslucent(View contentView) {
        // The resource boolean lets configuration-specific resources choose whether content draws
        // behind the navigation bar.
        boolean translucent = contentView.getContext().getResources().getBoolean(R.bool.translucentNavBar);
        if (Utils.hasLollipop()) {
            if (translucent) {
                // setSystemUiVisibility replaces all flags rather than adding to them, so a light
                // status bar flag set earlier is cleared; call setLightStatusBar afterwards to
                // keep it.
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    public static void setFullScreen(Activity activity, View fullScreenView, boolean enterFullScreen) {
        if (enterFullScreen) {
            // Before KitKat the immersive system UI flags are unavailable, so fullscreen is done
            // through window layout flags instead.
            if (!hasKitkat()) {
                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                attrs.flags = attrs.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                activity.getWindow().setAttributes(attrs);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                hideSystemUi(fullScreenView);
            }
        } else {
            if (!hasKitkat()) {
                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                // Clears only FLAG_FULLSCREEN from the current attributes, keeping the other
                // window flags.
                attrs.flags = attrs.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().setAttributes(attrs);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                showSystemUi(fullScreenView);
            }
        }
    }

    /**
     * Get in non fullscreen state
     *
     * @param view decor view
     */
    public static void showSystemUi(View view) {
        // Keeps the layout flags so content stays laid out behind the bars when they reappear,
        // avoiding a resize of the content when leaving fullscreen.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Turn on fullscreen mode
     *
     * @param view decor view
     */
    public static void hideSystemUi(View view) {
        // IMMERSIVE_STICKY lets a swipe reveal the bars temporarily; they hide again on their own
        // without these flags being cleared.
        view.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }
}
