/*
 * Test helpers that put the app into states other tests start from: comic files in the download
 * folder written from API answers, a cleared DownloadManager singleton, a finished cover load and
 * a chosen network state. store fetches the comic detail and each chapter's picture list over
 * App's OkHttp client and writes them where FileUtils reads them, then writes a 2048-byte file for
 * each picture.
 */
package com.zaldetra.oneoneseven.data;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zaldetra.oneoneseven.App;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.bean.Chapter;
import com.zaldetra.oneoneseven.data.bean.detail.ComicDetail;
import com.zaldetra.oneoneseven.data.bean.detail.ResponseRoot;
import com.zaldetra.oneoneseven.ui.activity.ComicDetailActivity;
import com.zaldetra.oneoneseven.util.FileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import okhttp3.Request;

/** Test side: the download folder as an earlier download left it, a new app process, the network. */
public final class StoredComics {

    private StoredComics() {
    }

    /** Stores a comic from the stand-in with picsPerChapter[i] pictures of chapter i (-1: no chapter data). */
    public static void store(int comicId, int... picsPerChapter) throws Exception {
        String id = String.valueOf(comicId);
        // The comic's folder must exist before its data and cover files are written into it.
        new File(FileUtils.getDownloadPath(), id).mkdirs();
        FileUtils.writeFile(get("http://api.stub.test/v3/app/android/phone/comic/detail_static?comicid=" + id),
                FileUtils.getComicDataCacheFile(id));
        writePic(FileUtils.getComicCoverCacheFile(id));
        for (int i = 0; i < picsPerChapter.length; i++) {
            // A negative count skips the chapter: no folder, no chapter data, no pictures.
            if (picsPerChapter[i] < 0) continue;
            // The chapter is picked by position in the stored detail's chapter_list, so
            // picsPerChapter must not be longer than that list.
            Chapter c = detail(FileUtils.readFile(FileUtils.getComicDataCacheFile(id))).chapter_list.get(i);
            new File(FileUtils.getDownloadPath(), id + "/" + c.chapter_id).mkdirs();
            FileUtils.writeFile(get("http://api.stub.test/image/list?comicId=" + id + "&chapterId=" + c.chapter_id),
                    FileUtils.getChapterDataCacheFile(id, c.chapter_id));
            // The pictures take indices 0 to n - 1 of the chapter.
            for (int j = 0; j < picsPerChapter[i]; j++) {
                writePic(FileUtils.getDownloadPicFile(id, c.chapter_id, j));
            }
        }
    }

    public static ComicDetail detail(int comicId) throws Exception {
        return detail(get("http://api.stub.test/v3/app/android/phone/comic/detail_static?comicid=" + comicId));
    }

    /** As after a new start of the app process: no download manager yet. */
    public static void newProcess() throws Exception {
        // Sets the static downloadManager field to null by reflection, so no manager from an
        // earlier test remains.
        Field field = DownloadManager.class.getDeclaredField("downloadManager");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Glide outlives a test: the detail screen's cover load and cached cover must not reach later tests. */
    public static void endCoverLoad(ComicDetailActivity detail) throws Exception {
        // Waits until OkHttp has no running calls, the cover fetch among them, before clearing the
        // view's Glide request and Glide's memory cache.
        TestApi.waitFor(() -> App.getOkHttpClient().dispatcher().runningCallsCount() == 0);
        Glide.clear((View) detail.findViewById(R.id.iv_cover));
        Glide.get(detail).clearMemory();
    }

    public static void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a NetworkInfo of the given type through Robolectric's shadow and makes it both
        // that type's entry and the active network.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(type, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static ComicDetail detail(String json) {
        // The detail sits inside the data.returnData wrapper of the API answer.
        return new Gson().fromJson(json, ResponseRoot.class).data.returnData;
    }

    private static String get(String url) throws Exception {
        // Runs the request synchronously on the caller's thread.
        return App.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    private static void writePic(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Only the size matters here; the 2048 bytes are all zero.
            out.write(new byte[2048]);
        }
    }
}
