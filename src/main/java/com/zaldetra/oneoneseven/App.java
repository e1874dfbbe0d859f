/*
 * Application subclass that stores the application context in a static field during onCreate and
 * lazily creates one OkHttpClient shared by the whole process. Two static helpers read this
 * package's version name and version code from the package manager. They fall back to a default
 * value when the lookup fails.
 */
package com.zaldetra.oneoneseven;

import adrt.ADRTLogCatReader;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import okhttp3.OkHttpClient;

public class App extends Application {
    private static Context context;
    private static volatile OkHttpClient okHttpClient;

    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate();
        // Set once per process. Code that reads it before onCreate runs sees null.
        context = this;
    }

    public static OkHttpClient getOkHttpClient() {
        // Double-checked locking. The volatile field makes the fully built client visible to other
        // threads, and the lock is taken only on first use.
        if (okHttpClient == null) {
            synchronized (OkHttpClient.class) {
                if (okHttpClient == null) {
                    okHttpClient = new OkHttpClient();
                }
            }
        }
        return okHttpClient;
    }

    /**
     * 获取当前应用的版本名称。
     *
     * @return cur app version name。
     */
    public static String getVersionName(Context context) {
        // This initial value is returned unchanged if the package lookup throws.
        String version = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * 获取当前应用的版本号。
     *
     * @return cur app version code。
     */
    public static int getVersionCode(Context context) {
        // A result of -1 means the package info could not be read.
        int version = -1;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }
}
