/*
 * Notifies a settable listener each time any broadcast arrives, carrying no data from the intent;
 * until setOnDownloadLoadedListener is called, broadcasts are ignored.
 */
package com.zaldetra.oneoneseven.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LoadDownloadReceiver extends BroadcastReceiver{

    /**
     * The receiver class's fully qualified name, held as a string constant.
     */
    public static final String NAME = "com.zaldetra.oneoneseven.receiver.LoadDownloadReceiver";

    public interface OnDownloadLoadedListener{
        void onLoaded();
    }

    private OnDownloadLoadedListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(listener != null)
            listener.onLoaded();
    }

    public void setOnDownloadLoadedListener(LoadDownloadReceiver.OnDownloadLoadedListener listener){
        this.listener = listener;
    }
}
