/*
 * Boots the whole app inside Robolectric against the local comic API server. It reports which
 * activity shows and which one it started on top, then saves a PNG of the first screen. The proxy
 * properties and the storage permission are set before the activity is built, so its first
 * requests and file access go through.
 */
package com.zaldetra.oneoneseven;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import comicapi.ComicApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test (the test command leaves it out): Robolectric plays the phone, the comic API
 * stand-in answers through the HTTP proxy setting, and the manifest's launcher activity is started
 * as Android would start it. Run it with {@code mvn test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ComicApiServer server = ComicApiServer.start();
        // Plain HTTP requests from the app then go through the local server's port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so the run follows whatever the
        // manifest names.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Runs work posted to the main thread, so callbacks from start-up finish before anything
        // is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        // Null when start-up launched no other activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Showing: " + activity.getClass().getName());
        System.out.println("Started on top: " + (started == null ? "none" : started.getComponent().getClassName()));

        View root = activity.getWindow().getDecorView();
        // Needs a laid-out decor view, because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        server.stop();
    }
}
