/*
 * Sends a scripted series of download broadcasts through the application to a registered
 * DownloadReceiver. Its listener turns each callback into a string, and one assertion compares the
 * recorded strings with the expected order.
 */
package com.zaldetra.oneoneseven.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
    private final List<String> heard = new ArrayList<>();

    /**
     * Builds a broadcast with the action the receiver is registered for, plus a state code and a
     * comic id. Further extras are added per case.
     */
    private static Intent state(int state, int comicId) {
        return new Intent("com.example.communication.RECEIVER").putExtra("download_state", state)
                .putExtra("downloading_comic_id", comicId);
    }

    @Test
    public void readsProgressAndStatesOfTheServiceBroadcasts() {
        DownloadReceiver receiver = new DownloadReceiver();
        receiver.setProgressListener(new DownloadReceiver.DownloadListener() {
            public void onStart(int id) { heard.add("start " + id); }
            public void onPaused(int id) { heard.add("paused " + id); }
            public void onProgress(float p, int id, String chapter, boolean done) {
                heard.add(p + " " + id + " " + chapter + " " + done);
            }
            public void onDownloadedChaptersInfo(int id) { heard.add("info " + id); }
            public void onError(int id) { heard.add("error " + id); }
            public void onFinish() { heard.add("finish"); }
        });
        RuntimeEnvironment.getApplication().registerReceiver(receiver, new IntentFilter("com.example.communication.RECEIVER"));
        // Seven broadcasts: state codes 0 to 4 for comic 7, with a second and third state-2
        // message and one for comic -1.
        for (Intent i : new Intent[] {state(0, 7), state(1, 7),
                state(2, 7).putExtra("image_total", 4).putExtra("EXTRA_PROGRESS", 1)
                        .putExtra("downloading_chapter_id", "71").putExtra("downloading_chapter_has_finished", true),
                state(2, 7).putExtra("EXTRA_PROGRESS", 3), state(2, -1), state(3, 7), state(4, 7)}) {
            RuntimeEnvironment.getApplication().sendBroadcast(i);
        }
        // Delivery is queued on the main looper, so it is drained before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // 0 maps to start, 1 to info, 3 to error and 4 to finish. For the first progress message 1
        // of image_total 4 gives 0.25. Without image_total, progress 3 is reported as 0.0 with a
        // null chapter and false. The comic -1 message and paused produce nothing.
        assertEquals("[start 7, info 7, 0.25 7 71 true, 0.0 7 null false, error 7, finish]", heard.toString());
    }
}
