package com.zaldetra.oneoneseven.service;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android parcels a broadcast when it is sent; Robolectric hands receivers the sender's Intent
 * object. DownloadService reuses one Intent from its thread, so receivers get a copy taken at send
 * time, as on a device.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowBroadcastCopy extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(new Intent(intent));
    }
}
