/*
 * Loads the picture list for one chapter. It first tries a cached JSON file on a background task
 * and falls back to an HTTP request through the shared client only when the cache yields no list.
 * Results and errors reach the subclass's abstract callbacks on the activity's UI thread. On the
 * cache path, each picture is also flagged with whether its downloaded image file exists.
 */
package com.zaldetra.oneoneseven.data;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zaldetra.oneoneseven.App;
import com.zaldetra.oneoneseven.data.bean.ComicPic;
import com.zaldetra.oneoneseven.data.bean.pics.ResponseRoot;
import com.zaldetra.oneoneseven.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ChapterManager {

    /**
     * Used only to post callbacks onto its UI thread.
     */
    private Activity activity;

    public ChapterManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * 获取章节图片信息。
     *
     * @param comicId   漫画ID
     * @param chapterId 章节ID
     */
    public void loadChapterPics(String comicId, String chapterId) {
        // The cache is always checked first. The network is tried from onPostExecute when the
        // cache gives no list.
        new LoadCacheTask(comicId, chapterId).execute();
    }

    public void loadChapterPicsFromNet(String comicId, String chapterId) {
        OkHttpClient client = App.getOkHttpClient();
        String url = "http://m.u17.com/image/list?comicId=" + comicId + "&chapterId=" + chapterId;

        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue runs these callbacks on a background thread, so every outcome is posted to the
        // UI thread before it reaches the subclass.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyErrorOnUi(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status is not examined. Any body goes through the same parse and fails
                // only if no list comes out.
                String json = response.body().string();
                Gson gson = new Gson();
                ResponseRoot responseRoot;
                try {
                    responseRoot = gson.fromJson(json, ResponseRoot.class);
                } catch (JsonParseException e) {
                    responseRoot = null;
                }
                // A body that is not JSON, or a missing root, data or list, is reported as a
                // failure, so onLoadedPics is never handed a null list from the network.
                final List<ComicPic> picList = (responseRoot == null || responseRoot.data == null)
                        ? null : responseRoot.data.list;
                // Example: a body of {"data":{}} parses with data set but list null, so this
                // failure message is sent.
                if (picList == null) {
                    notifyErrorOnUi("获取章节失败");
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoadedPics(picList);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shared by both failure paths so that onLoadFailure always runs on the UI thread.
     */
    private void notifyErrorOnUi(final String error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onLoadFailure(error);
            }
        });
    }

    /**
     * Cached lists arrive with hasDownloaded set per picture. Network lists arrive as parsed, with
     * the flag not set here.
     */
    public abstract void onLoadedPics(List<ComicPic> pics);

    public abstract void onLoadFailure(String error);


    /**
     * Fields are written in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards on the UI thread.
     */
    private class LoadCacheTask extends AsyncTask<Void, Void, Void> {
        private String comicId;
        private String chapterId;

        /**
         * Stays null on every cache miss. onPostExecute treats null as the signal to go to the
         * network.
         */
        private List<ComicPic> picsCached;

        public LoadCacheTask(String comicId, String chapterId) {
            this.comicId = comicId;
            this.chapterId = chapterId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File dataCacheFile = FileUtils.getChapterDataCacheFile(comicId, chapterId);
            // A missing file is an ordinary cache miss.
            if (!dataCacheFile.exists()) {
                return null;
            }
            String cacheData = FileUtils.readFile(dataCacheFile);
            // Unreadable file contents are also treated as a miss.
            if (cacheData == null) {
                return null;
            }
            //先校验是否为损坏数据。
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .create();
            // Cached text that does not parse, or parses without data or list, counts as absent
            // cache, not as an empty chapter.
            ResponseRoot responseRoot;
            try {
                responseRoot = gson.fromJson(cacheData, ResponseRoot.class);
            } catch (JsonParseException e) {
                return null;
            }
            if (responseRoot == null || responseRoot.data == null || responseRoot.data.list == null) {
                return null;
            }
            picsCached = responseRoot.data.list;
            // Each picture's position in the list selects its downloaded file. For example, the
            // first picture maps to index 0.
            for (ComicPic pic : picsCached) {
                File downloadedPicFile = FileUtils
                        .getDownloadedPicFile(comicId, chapterId, picsCached.indexOf(pic));
                // Reflects which files exist at load time only.
                pic.hasDownloaded = downloadedPicFile.exists();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //从服务器获取章节信息。
            if (picsCached == null || picsCached.size() < 0) {
                // Cache gave nothing usable, so the request goes out. Its result arrives later
                // through the OkHttp callback.
                loadChapterPicsFromNet(comicId, chapterId);
            } else {
                // The cached list is delivered directly, already on the UI thread.
                onLoadedPics(picsCached);
            }
            super.onPostExecute(aVoid);
        }

        /**
         * Writes a null Integer as -1 and any other value as itself. For example, null becomes -1
         * and 5 stays 5.
         */
        private class IntegerConverter implements JsonSerializer<Integer> {
            @Override
            public JsonElement serialize(Integer src, Type typeOfSrc, JsonSerializationContext context) {
                return src == null ? new JsonPrimitive(-1) : new JsonPrimitive(src);
            }
        }
    }
}
