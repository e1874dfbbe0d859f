/*
 * Runs hidden maintenance commands typed as text starting with "#": clearing Glide's disk or
 * memory image cache, cancelling notifications and killing the process, or toggling a
 * developer-mode flag kept by SharedPreferencesUtils. checkAndExecuteCommand matches the text
 * against the four constants and dispatches to the matching static method, and getCommands lists
 * the same four strings. Turning developer mode on waits for a confirmation dialog, while turning
 * it off happens at once. Either way, a BaseDrawerActivity context rebuilds its navigation items
 * and an optional listener learns the resulting state.
 */
package com.zaldetra.oneoneseven.util;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.ui.activity.BaseDrawerActivity;

public class AppLab {
    private static final String ROOT_COMMAND = "#";

    public static final String CLEAR_CACHE = ROOT_COMMAND + "clear-cache";
    public static final String CLEAR_MEMORY = ROOT_COMMAND + "clear-memory";
    public static final String FULLY_EXIT = ROOT_COMMAND + "fully-exit";
    public static final String SWITCH_DEV = ROOT_COMMAND + "dev";

    public static boolean checkAndExecuteCommand(String command, Context context) {
        boolean checked = false;
        // At least one character must follow the prefix, so a lone "#" returns false. Matching is
        // exact and case-sensitive after that, so "#Dev" or "#dev " return false without doing
        // anything.
        if (command != null && command.length() >= ROOT_COMMAND.length() + 1 && command.subSequence(0, ROOT_COMMAND.length()).equals(ROOT_COMMAND)) {
            if (command.equals(FULLY_EXIT)) {
                fullyExit(context);
                checked = true;
            } else if (command.equals(SWITCH_DEV)) {
                // No listener is passed, so the toast is the only sign of the outcome.
                switchDevMode(context,null);
                checked = true;
            } else if (command.equals(CLEAR_CACHE)) {
                clearCache(context);
                checked = true;
            } else if (command.equals(CLEAR_MEMORY)) {
                clearMemory(context);
                checked = true;
            }
        }
        return checked;
    }

    public static void clearCache(final Context context) {
        // Glide requires clearDiskCache off the main thread, so it runs on a new thread. The toast
        // below appears before the clear has finished.
        new Thread() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        }.start();
        Toast.makeText(context, R.string.cleared_cache, Toast.LENGTH_SHORT).show();
    }

    public static void clearMemory(Context context) {
        // Unlike the disk cache, the memory cache is cleared on the calling thread, which Glide
        // expects to be the main thread.
        Glide.get(context).clearMemory();
        Toast.makeText(context, R.string.cleared_memory, Toast.LENGTH_SHORT).show();
    }

    public static void fullyExit(Context context) {
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Notifications are cancelled first because posted notifications outlive the process.
        // Nothing after killProcess runs.
        notificationManager.cancelAll();
        Process.killProcess(Process.myPid());
    }

    public static void switchDevMode(final Context context, final OnDevModeSwitchListener listener) {
        // A one-element array lets the anonymous dialog callbacks share the listener and clear it,
        // which a final local alone would not allow.
        final OnDevModeSwitchListener[] listeners = new OnDevModeSwitchListener[]{listener};
        // The stored flag picks the direction: if it is off, ask before enabling; if it is on,
        // disable without asking.
        final boolean devModeEnabled = SharedPreferencesUtils.getDevMode(context);
        if (!devModeEnabled) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.enable_dev_mode_alert)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirmed_enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //open
                            SharedPreferencesUtils.saveDevMode(context, true);
                            Toast.makeText(context, R.string.dev_mode_enabled, Toast.LENGTH_SHORT).show();
                            if (context instanceof BaseDrawerActivity) {
                                ((BaseDrawerActivity) context).setupNavigationItems();
                            }
                            // Clearing the slot after reporting true matters because the dismiss
                            // listener also fires when the positive button closes the dialog.
                            // Without it, the listener would then hear false. The listener
                            // therefore hears true on confirm, and false on the negative button.
                            if (listeners[0] != null) {
                                listeners[0].onSwitched(true);
                                listeners[0] = null;
                            }
                        }
                    })
                    .setNegativeButton(R.string.im_afraid, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (listeners[0] != null) {
                                listeners[0].onSwitched(false);
                            }
                        }
                    })
                    .show();
            // Returns before the disable branch. When enabling, the outcome arrives later, through
            // the dialog callbacks.
            return;
        }
        //close
        SharedPreferencesUtils.saveDevMode(context, false);

        // The argument is the resulting state. False is reported both here, on disabling, and when
        // enabling is declined.
        if (listeners[0] != null) {
            listeners[0].onSwitched(false);
        }
        Toast.makeText(context, R.string.dev_mode_disabled, Toast.LENGTH_SHORT).show();
        if (context instanceof BaseDrawerActivity) {
            ((BaseDrawerActivity) context).setupNavigationItems();
        }
    }

    /**
     * A new array is built on each call. The comment "sorted" holds: "#clear-cache" <
     * "#clear-memory" < "#dev" < "#fully-exit".
     */
    public static String[] getCommands() {
        //sorted
        return new String[]{CLEAR_CACHE, CLEAR_MEMORY, SWITCH_DEV, FULLY_EXIT};
    }

    public interface OnDevModeSwitchListener {
        /**
         * switched is true only when developer mode has just been turned on.
         */
        void onSwitched(boolean switched);
    }
}
