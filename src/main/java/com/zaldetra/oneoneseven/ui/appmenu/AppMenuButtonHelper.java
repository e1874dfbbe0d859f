package com.zaldetra.oneoneseven.ui.appmenu;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a menu button: a press (ACTION_DOWN) opens the app menu on the button.
 */
public class AppMenuButtonHelper implements View.OnTouchListener {
    private final AppMenuHandler mMenuHandler;

    public AppMenuButtonHelper(AppMenuHandler menuHandler) {
        mMenuHandler = menuHandler;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mMenuHandler.showAppMenu(view, true);
        }
        return true;
    }
}
