package com.zaldetra.oneoneseven.service;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.function.Consumer;

/**
 * Android parcels a broadcast when it is sent; Robolectric hands receivers the sender's Intent
 * object. DownloadService reuses one Intent from its thread, so receivers get a copy taken at send
 * time, as on a device.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowBroadcastCopy extends ShadowContextImpl {
    /** Runs on the sender's thread before each broadcast; a test sets it to act at a given one. */
    public static volatile Consumer<Intent> beforeSend = intent -> { };

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        beforeSend.accept(intent);
        super.sendBroadcast(new Intent(intent));
    }
}
