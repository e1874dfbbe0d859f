/*
 * Abstract base for the app's activities: it hooks each activity into ADRTLogCatReader before
 * normal creation, and it requires subclasses to answer shouldShowMenu for a feature id.
 */
package com.zaldetra.oneoneseven.ui.activity;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public abstract boolean shouldShowMenu(int feature);

}
