/*
 * Loads a comic's detail record from a local JSON cache, the network, or both, and hands it to
 * subclass callbacks on the UI thread. loadDetail picks the path. On the cache path, LoadCacheTask
 * parses the cached file in the background and publishes the detail at once. It then counts
 * downloaded chapters and pictures, delivers the detail again, and can go on to loadDetailFromNet
 * with the cached detail. On the network path, the fresh detail is compared with a given cached
 * one to rewrite the cache file or refetch the cover. Successes reach onLoadedComicDetail with an
 * isFromNet flag, and failures reach onLoadFailure.
 */
package com.zaldetra.oneoneseven.data;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zaldetra.oneoneseven.App;
import com.zaldetra.oneoneseven.data.bean.Chapter;
import com.zaldetra.oneoneseven.data.bean.ComicPic;
import com.zaldetra.oneoneseven.data.bean.detail.ComicDetail;
import com.zaldetra.oneoneseven.data.bean.detail.ResponseRoot;
import com.zaldetra.oneoneseven.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ComicManager {

    /**
     * Used only to post callbacks onto the UI thread, because OkHttp runs enqueue callbacks on its
     * own background threads.
     */
    private Activity activity;
    /**
     * Each LoadCacheTask run on this manager adds to this count: one per chapter whose cached
     * picture list parses.
     */
    private int downloadedChapterCount;

    public ComicManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * downloadedComicDetail is the detail parsed from cache, or null. When it is non-null, the
     * response is compared against it to refresh the cached data file and the cover.
     */
    public void loadDetailFromNet(final String comicId, final ComicDetail downloadedComicDetail) {
        String urlString = "http://app.u17.com/v3/app/android/phone/comic/detail_static?comicid=" + comicId;
        Request request = new Request.Builder().url(urlString).build();
        App.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                class FailureRunnable implements Runnable{
                    private IOException exception;

                    FailureRunnable(IOException exception){
                        this.exception = exception;
                    }

                    @Override
                    public void run() {
                        onLoadFailure(exception.getMessage());
                    }
                }
                // The IOException is captured in the runnable so its message can be reported from
                // the UI thread.
                activity.runOnUiThread(new FailureRunnable(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string. That string is both parsed and, when the
                // data has changed, written verbatim to the cache file, so later cache loads parse
                // the same shape.
                String responseData = response.body().string();
                Gson gson = new Gson();
                ComicDetail instance = null;//定义好instance.
                try {
                    ResponseRoot root = gson.fromJson(responseData, ResponseRoot.class);
                    // returnData sits under data. A missing level leaves instance null, which
                    // routes the response to the failure callback.
                    if (root != null && root.data != null) instance = root.data.returnData;
                } catch (JsonParseException e) {
                    // not JSON: instance stays null
                }
                // A response that is not JSON or has no returnData is reported through
                // onLoadFailure.
                if (instance != null) {
                    if (downloadedComicDetail != null) {
                        /** 更新下载后更改了的数据 */
                        //更新数据
                        if (instance.comic.last_update_time != downloadedComicDetail.comic.last_update_time) {
                            // The old file is deleted before writing, so the cache holds only the
                            // new response.
                            FileUtils.getComicDataCacheFile(comicId).delete();
                            FileUtils.writeFile(responseData, FileUtils.getComicDataCacheFile(comicId));
                        }

                        //更新封面
                        if (!instance.comic.ori.equals(downloadedComicDetail.comic.ori)) {
                            FileUtils.getComicCoverCacheFile(comicId).delete();
                            // The old cover file is removed first so the image from the changed
                            // URL takes its place.
                            DownloadManager.downloadImage(DownloadManager.getImageDownloadCall(instance.comic.ori), comicId, null, instance.comic.ori, -1);
                        }
                    }
                    class SuccessRunnable implements Runnable{
                        private ComicDetail comicDetail;

                        SuccessRunnable(ComicDetail instance){
                            comicDetail = instance;
                        }

                        @Override
                        public void run() {
                            onLoadedComicDetail(comicDetail, true);
                        }
                    }
                    // Runs whether or not a cached detail existed, delivering with isFromNet true.
                    activity.runOnUiThread(new SuccessRunnable(instance));
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoadFailure("获取漫画详情失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the cache off the UI thread, reports the parsed detail through progress, and fills in
     * download counts before onPostExecute.
     */
    private class LoadCacheTask extends AsyncTask<Void, ComicDetail, Void> {

        private String comicId;
        /**
         * Whether to follow the cache load with a network refresh.
         */
        private boolean loadNetResult;
        /**
         * Kept for onPostExecute. It stays null when the file is missing or any parse step fails,
         * so the network call then receives null and skips its comparisons.
         */
        private ComicDetail comicDetailDownloaded;

        public LoadCacheTask(String comicId, boolean loadNetResult) {
            this.comicId = comicId;
            this.loadNetResult = loadNetResult;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            File file = FileUtils.getComicDataCacheFile(comicId);
            // Each early return skips publishing, but onPostExecute still runs and may still start
            // the network load.
            if (!file.exists()) return null;
            //读，解析
            String jsonFromFile = FileUtils.readFile(file);
            if (jsonFromFile == null) return null;
            Gson gson = new Gson();
            ResponseRoot res;
            try {
                res = gson.fromJson(jsonFromFile, ResponseRoot.class);
            } catch (JsonParseException e) {
                return null;
            }
            if (res == null||res.data == null||res.data.returnData ==null||res.data.returnData.chapter_list ==null) return null;
            final ComicDetail comicDetail = res.data.returnData;
            comicDetailDownloaded = comicDetail;
            // Published before the counting pass because that pass reads one file per chapter and
            // checks one file per picture.
            publishProgress(comicDetail);
            //计算下载漫画张数
            int downloadPicNum = 0;
            int downloadedPicNum = 0;
            // Example: a chapter whose cached list has 20 pictures, 18 of which exist on disk,
            // adds 20 to downloadPicNum and 18 to downloadedPicNum and downloadedTotal. It does
            // not count as a complete chapter.
            for (Chapter chapter : comicDetail.chapter_list) {
                File chapterCacheFile = FileUtils.getChapterDataCacheFile(comicId, chapter.chapter_id);
                if (chapterCacheFile.exists()) {
                    //存在,转化为对象
                    Gson g = new Gson();
                    String chapterJson = FileUtils.readFile(chapterCacheFile);
                    com.zaldetra.oneoneseven.data.bean.pics.ResponseRoot root;
                    try {
                        root = g.fromJson(chapterJson, com.zaldetra.oneoneseven.data.bean.pics.ResponseRoot.class);
                    } catch (JsonParseException e) {
                        root = null;
                    }
                    //算下载到本章的图片数量
                    if (root != null && root.data != null && root.data.list != null) {
                        //1.本章已下载
                        downloadedChapterCount += 1;

                        //2.计算下载总数量
                        List<ComicPic> list = root.data.list;
                        downloadPicNum += list.size();

                        //3.通过循环查是否存在 计算<本章>下载到的图片总数量
                        int downloadedPicThisChapter = 0;
                        for (ComicPic comicPic : list) {
                            // Each picture file is located by the picture's position in the list.
                            File downPic = FileUtils.getDownloadedPicFile(comicId, chapter.chapter_id, list.indexOf(comicPic));
                            if (downPic.exists()) {
                                // downloadedTotal is added to here, without being set to zero
                                // first for chapters that have a cache file.
                                chapter.downloadedTotal += 1;
                                downloadedPicNum++;
                                downloadedPicThisChapter++;
                            }
                        }
                        if (downloadedPicThisChapter == list.size()) {
                            //4.如果等于已下载得，就下载完整章数+1
                            comicDetail.comic.downloadedChapterNum+=1;
                        }
                    }

                } else {
                    // A chapter with no cached picture list is marked as having nothing
                    // downloaded.
                    chapter.downloadedTotal = 0;
                }
            }
            comicDetail.comic.downloadPicNum = downloadPicNum;
            comicDetail.comic.downloadedPicNum = downloadedPicNum;

            return null;
        }

        @Override
        protected void onProgressUpdate(ComicDetail[] values) {
            super.onProgressUpdate(values);
            // Progress carries a single detail, delivered as not from the network.
            onLoadedComicDetail(values[0], false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // This second delivery passes the same object as the progress update, now with the
            // picture and chapter counts filled in.
            if (comicDetailDownloaded != null && comicDetailDownloaded.chapter_list != null && comicDetailDownloaded.chapter_list.size() >= 0) {
                onLoadedComicDetail(comicDetailDownloaded, false);
            }
            if (loadNetResult) {
                // The network load starts only after the counting pass, so it compares against the
                // cached detail as read here.
                loadDetailFromNet(comicId, comicDetailDownloaded);
            }
            super.onPostExecute(aVoid);
        }
    }

    public abstract void onLoadedComicDetail(ComicDetail instance, boolean isFromNet);

    public abstract void onLoadFailure(String errorMessage);

    /**
     * With isLoadCache false, the network is loaded whatever isLoadNet says. With it true,
     * isLoadNet decides whether the network follows the cache.
     */
    public void loadDetail(final String comicId, boolean isLoadCache, final boolean isLoadNet) {
        if (isLoadCache) {
            new LoadCacheTask(comicId, isLoadNet).execute();
        } else {
            loadDetailFromNet(comicId, null);
        }
    }

    /**
     * This total is summed over every cache load made through this manager.
     */
    public int getDownloadedChapterCount() {
        return downloadedChapterCount;
    }
}
