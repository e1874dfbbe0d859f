/*
 * Picks a resource call by the running SDK level, so one call site serves both old and new Android
 * versions.
 */
package com.zaldetra.oneoneseven.ui.appmenu.base;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Resource look-ups that use the themeless calls of newer APIs where they exist.
 */
@SuppressWarnings("deprecation")
public class ApiCompatibilityUtils {

    public static Drawable getDrawable(Resources res, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A null theme resolves the drawable without theme attributes, as the one-argument
            // call does.
            return res.getDrawable(id, null);
        }
        return res.getDrawable(id);
    }

    public static ColorStateList getColorStateList(Resources res, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The two-argument form exists only from API 23 onward.
            return res.getColorStateList(id, null);
        }
        return res.getColorStateList(id);
    }
}
