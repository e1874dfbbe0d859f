package com.zaldetra.oneoneseven;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import comicapi.ComicApiServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * What the tests share: the comic API stand-in reached through the HTTP proxy setting, the storage
 * permission granted as a user would, and waiting for OkHttp, AsyncTask and service threads.
 */
public final class TestApi {
    private static ComicApiServer server;

    private TestApi() {
    }

    /** Starts the stand-in once, points the app's HTTP at it and grants the storage permission. */
    public static synchronized void use() {
        if (server == null) {
            server = ComicApiServer.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Points the app's HTTP at a server that answers every request with this status and body, as a
     * broken API would; closing it stops that server and points the app back at the stand-in.
     */
    public static AutoCloseable answerEvery(int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", ex -> {
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        broken.start();
        use();
        App.getOkHttpClient().connectionPool().evictAll(); // pooled connections still lead to the stand-in
        System.setProperty("http.proxyPort", String.valueOf(broken.getAddress().getPort()));
        return () -> {
            broken.stop(0);
            use();
            App.getOkHttpClient().connectionPool().evictAll();
        };
    }

    /** Idles the main looper until the condition holds, failing after 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
