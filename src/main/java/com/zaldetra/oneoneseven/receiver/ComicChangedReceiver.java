/*
 * Forwards every broadcast it receives to the listener passed to its constructor, ignoring the
 * intent's contents; with a null listener broadcasts are dropped.
 */
package com.zaldetra.oneoneseven.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ComicChangedReceiver extends BroadcastReceiver{

    public interface ChangeListener{
        void onComicChanged();
    }

    private ChangeListener listener;

    public ComicChangedReceiver(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(listener != null)
            listener.onComicChanged();
    }
}
