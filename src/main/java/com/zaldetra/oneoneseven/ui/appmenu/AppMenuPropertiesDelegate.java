/*
 * Filters an inflated menu's items by the host activity's answer; AppMenuHandler calls it on each
 * popup before showing it.
 */
package com.zaldetra.oneoneseven.ui.appmenu;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.zaldetra.oneoneseven.ui.activity.BaseActivity;

/**
 * Decides which app menu items show: each one asks the activity's shouldShowMenu.
 */
public class AppMenuPropertiesDelegate {
    private final BaseActivity mActivity;

    public AppMenuPropertiesDelegate(Activity activity) {
        // The cast throws ClassCastException for an activity that is not a BaseActivity.
        mActivity = (BaseActivity) activity;
    }

    void prepareMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(mActivity.shouldShowMenu(item.getItemId()));
        }
    }
}
