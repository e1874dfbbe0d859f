package com.zaldetra.oneoneseven.ui.appmenu;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Shows the app menu as a popup on its button and hands the chosen item to the activity's
 * onOptionsItemSelected.
 */
public class AppMenuHandler {
    private final Activity mActivity;
    private final AppMenuPropertiesDelegate mDelegate;
    private final int mMenuResourceId;
    private PopupMenu mPopup;

    public AppMenuHandler(Activity activity, AppMenuPropertiesDelegate delegate, int menuResourceId) {
        mActivity = activity;
        mDelegate = delegate;
        mMenuResourceId = menuResourceId;
    }

    /**
     * Shows the menu anchored on the given view, closing one still open. The flag is not used by
     * this popup.
     */
    public void showAppMenu(View anchorView, boolean startDragging) {
        if (mPopup != null) mPopup.dismiss();
        mPopup = new PopupMenu(mActivity, anchorView);
        mPopup.getMenuInflater().inflate(mMenuResourceId, mPopup.getMenu());
        mDelegate.prepareMenu(mPopup.getMenu());
        mPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return mActivity.onOptionsItemSelected(item);
            }
        });
        mPopup.show();
    }
}
