/*
 * Keeps an in-memory list of downloaded comics with their download counters, and fetches comic,
 * chapter and image data over HTTP into the download folder. On construction a background task
 * scans each comic folder's "data" JSON, then each chapter's cached page list and its picture
 * files, and fills per-comic totals of chapters and pictures. When the scan ends it sets the
 * loaded flag and sends a broadcast, after which callers read getDownloads. Download code uses the
 * static helpers to save the comic JSON, cover, chapter JSON and pictures, and calls the counter
 * methods to keep the list in step with the files.
 */
package com.zaldetra.oneoneseven.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zaldetra.oneoneseven.App;
import com.zaldetra.oneoneseven.data.bean.Chapter;
import com.zaldetra.oneoneseven.data.bean.ComicPic;
import com.zaldetra.oneoneseven.data.bean.detail.ComicDetail;
import com.zaldetra.oneoneseven.data.bean.detail.ResponseRoot;
import com.zaldetra.oneoneseven.receiver.LoadDownloadReceiver;
import com.zaldetra.oneoneseven.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {

    /**
     * Single shared instance, created by getInstance on first use.
     */
    private static DownloadManager downloadManager;
    /**
     * Comics known as downloaded, filled by the background scan and by addDownload. getDownloads
     * returns this same list, so callers see later additions and removals.
     */
    private List<ComicDetail> downloads = new ArrayList<>();
    private Context context;
    /**
     * loadDownload starts a scan only while this is null; the constructor always assigns it.
     */
    private GetDownloadedChapterTask task;
    /**
     * Set on the main thread once the scan has finished, just before the broadcast.
     */
    private boolean hasLoadedDownloads;

    /**
     * Creating the instance starts the disk scan at once, so the list may still be filling when
     * getInstance returns.
     */
    DownloadManager(Context context) {
        this.context = context;
        task = new GetDownloadedChapterTask();
        task.execute();
    }

    public void loadDownload() {
        if (task == null) {
            task = new GetDownloadedChapterTask();
            task.execute();
        }
    }

    /**
     * The context passed on the first call is kept for the broadcast; contexts passed on later
     * calls are ignored.
     */
    public static DownloadManager getInstance(Context context) {
        if (downloadManager == null) {
            synchronized (DownloadManager.class) {
                downloadManager = new DownloadManager(context);
            }
        }
        return downloadManager;
    }

    public boolean hasLoadedDownloads() {
        return hasLoadedDownloads;
    }

    public List<ComicDetail> getDownloads() {
        return downloads;
    }

    public void addDownload(ComicDetail cd) {
        downloads.add(cd);
    }

    public void deleteDownload(ComicDetail cd) {
        downloads.remove(cd);
    }

    /**
     * Linear search by comic id; returns the first match, or null when no entry matches.
     */
    public ComicDetail getDownloadComic(int id) {
        for (ComicDetail comic : downloads) {
            if (comic.comic.comic_id == id) {
                return comic;
            }
        }
        return null;
    }

    /**
     * Called when a chapter joins the queue: its picture count goes into both the total and queued
     * counts. Example: downloadPicNum 40 and queue 0, adding a 20-picture chapter gives 60 and 20,
     * and one more chapter. Every entry with this id is updated, since the loop does not break.
     */
    public void addOneChapter(int comicId, int picTotal) {
        for (ComicDetail comic : downloads) {
            if (comic.comic.comic_id == comicId) {
                comic.comic.downloadPicNum += picTotal;
                comic.comic.downloadQueuePicNum += picTotal;
                comic.comic.downloadChapterNum++;
            }
        }
    }

    /**
     * Undoes a chapter's share of the counters and resets its own progress to 0. Example:
     * image_total "20" and downloadedTotal 12 lowers downloadPicNum by 20 and downloadedPicNum by
     * 12, and the finished count stays, because the chapter was incomplete.
     */
    public void removeChapter(int comicId, String chapterId) {
        outer:
        for (ComicDetail comic : downloads) {
            if (comic.comic.comic_id == comicId) {
                for (Chapter chapter : comic.chapter_list) {
                    if (chapter.chapter_id.equals(chapterId)) {
                        // image_total is text, so Integer.parseInt throws NumberFormatException if
                        // it is not numeric.
                        if (chapter.downloadedTotal == Integer.parseInt(chapter.image_total)) {
                            comic.comic.downloadedChapterNum--;
                        }
                        comic.comic.downloadChapterNum--;
                        comic.comic.downloadPicNum -= Integer.parseInt(chapter.image_total);
                        comic.comic.downloadedPicNum -= chapter.downloadedTotal;
                        chapter.downloadedTotal = 0;
                        // The labelled break stops at the first matching chapter of the first
                        // matching comic.
                        break outer;
                    }
                }
            }
        }
    }

    /**
     * Clears only the queue counters; the overall totals stay as they are.
     */
    public void setFinished(int comicId) {
        for (ComicDetail comic : downloads) {
            if (comic.comic.comic_id == comicId) {
                comic.comic.downloadQueuePicNum = 0;
                comic.comic.downloadedPicNumInQueue = 0;
            }
        }
    }

    /**
     * Records one more saved picture for the chapter. When its downloadedTotal reaches
     * image_total, for example on the third call for image_total "3", the comic's finished-chapter
     * count rises by one.
     */
    public void setChapterDownloadedNum(int comicId, String chapterId) {
        outer:
        for (ComicDetail comic : downloads) {
            if (comic.comic.comic_id == comicId) {
                for (Chapter chapter : comic.chapter_list) {
                    if (chapter.chapter_id.equals(chapterId)) {
                        comic.comic.downloadedPicNum++;
                        comic.comic.downloadedPicNumInQueue++;
                        chapter.downloadedTotal++;
                        if (Integer.parseInt(chapter.image_total) == chapter.downloadedTotal) {
                            comic.comic.downloadedChapterNum++;
                        }
                        break outer;
                    }
                }
            }
        }
    }

    /**
     * Runs the disk scan off the main thread and writes straight into downloads and the beans
     * inside it.
     */
    private class GetDownloadedChapterTask extends AsyncTask<Void, Object, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String rootPath = FileUtils.getDownloadPath();
            File rootFile = new File(rootPath);
            // With no download root the list stays empty, but onPostExecute still runs and
            // broadcasts.
            if (rootFile.exists()) {
                File[] comicFiles = rootFile.listFiles();
                // listFiles returns null on an I/O error, which the loop guard handles.
                for (int i = 0; comicFiles != null && i < comicFiles.length; i++) {
                    if (comicFiles[i].isDirectory()) {
                        // A comic folder counts only if it holds a "data" file with the comic
                        // detail JSON.
                        String comicPath = comicFiles[i].getAbsolutePath() + "/data";
                        File comicDataFile = new File(comicPath);
                        if (comicDataFile.exists()) {
                            String comicDetailData = FileUtils.readFile(comicDataFile);
                            if (comicDetailData != null) {
                                Gson g = new Gson();
                                ResponseRoot root;
                                try {
                                    root = g.fromJson(comicDetailData, ResponseRoot.class);
                                } catch (JsonSyntaxException e) {
                                    root = null;
                                }
                                // Malformed JSON leaves root null, and entries without detail or
                                // chapter list are skipped.
                                if (root != null && root.data != null && root.data.returnData != null
                                        && root.data.returnData.chapter_list != null) {
                                    // nickname and chapter_num are derived from the author and the
                                    // chapter list size.
                                    root.data.returnData.comic.nickname = root.data.returnData.comic.author.name;
                                    root.data.returnData.comic.chapter_num = root.data.returnData.chapter_list.size();
                                    downloads.add(root.data.returnData);
                                }
                            }
                        }

                    }
                }
                // Second pass: works out download progress for each comic that was loaded.
                for (int i = 0; i < downloads.size(); i++) {
                    int needDownloadTotal = 0;
                    int downloadedTotal = 0;
                    ComicDetail cd = downloads.get(i);
                    List<Chapter> chapters = cd.chapter_list;
                    for (int cpIndex = 0; cpIndex < chapters.size(); cpIndex++) {
                        Chapter chapter = chapters.get(cpIndex);
                        // A chapter counts as queued only if its cached page-list JSON exists and
                        // parses with a list.
                        File f = FileUtils.getChapterDataCacheFile(cd.comic.comic_id + "", chapter.chapter_id);
                        if (f.exists()) {
                            String jsonString = FileUtils.readFile(f);
                            if (jsonString != null) {
                                Gson g = new Gson();
                                com.zaldetra.oneoneseven.data.bean.pics.ResponseRoot root;
                                try {
                                    root = g.fromJson(jsonString, com.zaldetra.oneoneseven.data.bean.pics.ResponseRoot.class);
                                } catch (JsonSyntaxException e) {
                                    root = null;
                                }
                                if (root != null && root.data != null && root.data.list != null) {
                                    cd.comic.downloadChapterNum++;
                                    cd.comic.hasChapterJsonDownloaded = true;
                                    chapter.hasDownloadedDetailData = true;
                                    List<ComicPic> pics = root.data.list;
                                    int completedTotal = 0;
                                    // Pictures are looked up by their index in the list; an
                                    // existing file counts as downloaded whatever its size.
                                    for (int picIndex = 0; picIndex < pics.size(); picIndex++) {
                                        File picF = FileUtils.getDownloadedPicFile(cd.comic.comic_id + "", chapter.chapter_id, picIndex);
                                        if (picF.exists()) {
                                            downloadedTotal++;
                                            completedTotal++;
                                            chapter.downloadedTotal++;
                                        }
                                    }
                                    needDownloadTotal += pics.size();
                                    // Example: a chapter with 10 pictures and 10 files raises the
                                    // finished-chapter count; with 7 files the queue grows by 10
                                    // and the in-queue downloaded count by 7.
                                    if (chapter.downloadedTotal == pics.size()) {
                                        cd.comic.downloadedChapterNum++;
                                    } else {
                                        cd.comic.downloadQueuePicNum += pics.size();
                                        cd.comic.downloadedPicNumInQueue += completedTotal;
                                    }
                                }
                            }
                        }
                    }
                    // These totals overwrite the bean values and cover only chapters whose page
                    // list is cached.
                    cd.comic.downloadPicNum = needDownloadTotal;
                    cd.comic.downloadedPicNum = downloadedTotal;
                    cd.comic.hasGotDownloadProgress = true;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread; the flag is set before the broadcast so
            // receivers already see true.
            hasLoadedDownloads = true;
            Intent i = new Intent(LoadDownloadReceiver.NAME);
            context.sendBroadcast(i);
        }
    }

    public interface LoadDownloadCallback {
        void onLoadedOne(ComicDetail comicDetail);

        void onLoadedAll(List<ComicDetail> comicDetails);

        void onGotDownloadState(List<ComicDetail> comicDetails);
    }

    /**
     * Makes sure the comic detail JSON and cover are on disk, using blocking network calls, so it
     * must run off the main thread. A cached JSON that parses returns true at once without adding
     * to the manager. Otherwise the detail is fetched and saved, and the comic is added only if
     * its cover downloads.
     */
    public static boolean downloadComicDetailData(String comicId, DownloadManager manager) {
        File f = FileUtils.getComicDataCacheFile(comicId);
        boolean result = false;
        if (f.exists()) {
            String jsonString = FileUtils.readFile(FileUtils.getComicDataCacheFile(comicId));
            if (jsonString != null) {
                Gson g = new Gson();
                ResponseRoot root;
                try {
                    root = g.fromJson(jsonString, ResponseRoot.class);
                } catch (JsonSyntaxException e) {
                    root = null;
                }
                if (root != null && root.data != null && root.data.returnData != null) {
                    // On the cached path the cover comes from the "ori" field and the download
                    // result is ignored, so true is returned either way.
                    if (!FileUtils.hasCachedComicCover(comicId)) {
                        Call imgCall = getImageDownloadCall(root.data.returnData.comic.ori);
                        downloadImage(imgCall, comicId, null, root.data.returnData.comic.ori, -1);
                    }
                    return true;
                }
            }
        }
        Request request = new Request.Builder().url("http://app.u17.com/v3/app/android/phone/comic/detail_static?comicid=" + comicId).build();
        Call call = App.getOkHttpClient().newCall(request);
        try {
            Response response = call.execute();
            if (response != null) {
                String jsonString = response.body().string();
                Gson g = new Gson();
                // A network failure or malformed JSON lands in the catch and gives false.
                ResponseRoot root = g.fromJson(jsonString, ResponseRoot.class);
                ComicDetail cd = root != null && root.data != null ? root.data.returnData : null;
                if (cd != null) {
                    // The comic folder is created first so the JSON file has a parent directory.
                    String path = FileUtils.getDownloadPath() + "/" + comicId + "/";
                    File dataFile = new File(path);
                    if (!dataFile.exists()) {
                        dataFile.mkdirs();
                    }
                    FileUtils.writeFile(jsonString, FileUtils.getComicDataCacheFile(comicId));
                    File comicDataFile = FileUtils.getComicDataCacheFile(comicId);
                    if (comicDataFile.exists()) {
                        Call imageDownloadCall = getImageDownloadCall(cd.comic.cover);
                        // Here the cover comes from the "cover" field.
                        if (downloadImage(imageDownloadCall, comicId, null, cd.comic.cover, -1)) {
                            manager.addDownload(cd);
                            result = true;
                        } else {
                            // Removing the JSON keeps the cache check above from treating a comic
                            // without a cover as present, so the next call fetches it again.
                            FileUtils.getComicDataCacheFile(comicId).delete();
                            result = false;
                        }
                    }
                }
            }
        } catch (IOException | JsonSyntaxException e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns true at once when the cached page list parses with a list; otherwise fetches it and
     * writes the body as it is, without parsing it, to the chapter's cache file.
     */
    public static boolean downloadChapterDetailData(String comicId, String chapterId) {
        File f = FileUtils.getChapterDataCacheFile(comicId, chapterId);
        if (f.exists()) {
            String jsonString = FileUtils.readFile(f);
            Gson g = new Gson();
            com.zaldetra.oneoneseven.data.bean.pics.ResponseRoot root;
            try {
                root = g.fromJson(jsonString, com.zaldetra.oneoneseven.data.bean.pics.ResponseRoot.class);
            } catch (JsonSyntaxException e) {
                root = null;
            }
            if (root != null && root.data != null && root.data.list != null) {
                return true;
            }
        }
        Request request = new Request.Builder().url("http://m.u17.com/image/list?comicId=" + comicId + "&chapterId=" + chapterId).build();
        Call call = App.getOkHttpClient().newCall(request);
        String jsonString;
        try {
            Response response = call.execute();
            if (response != null) {
                jsonString = response.body().string();
                // The chapter folder is created before the file so createNewFile and writeFile
                // have a parent directory.
                String path = FileUtils.getDownloadPath() + "/" + comicId + "/" + chapterId + "/";
                File dataFile = new File(path);
                if (!dataFile.exists()) {
                    dataFile.mkdirs();
                }
                if (!f.exists()) {
                    f.createNewFile();
                }
                FileUtils.writeFile(jsonString, f);
                return true;
            }
        } catch (IOException | JsonSyntaxException e) {
            return false;
        }
        return false;
    }

    //读取本地文件json生成pics
    public static List<ComicPic> getChapterPics(String comicId, String chapterId) {
        try {
            File f = FileUtils.getChapterDataCacheFile(comicId, chapterId);
            if (!f.exists()) {
                return null;
            } else {
                String jsonString = FileUtils.readFile(f);
                if (jsonString == null) {
                    return null;
                }
                Gson g = new Gson();
                com.zaldetra.oneoneseven.data.bean.pics.ResponseRoot root = g.fromJson(jsonString, com.zaldetra.oneoneseven.data.bean.pics.ResponseRoot.class);
                return root == null || root.data == null ? null : root.data.list;
            }
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Builds a plain GET call; OkHttp's Request.Builder.url throws IllegalArgumentException for a
     * URL it cannot parse.
     */
    public static Call getImageDownloadCall(String url) {
        Request request = new Request.Builder().url(url).build();
        return App.getOkHttpClient().newCall(request);
    }

    //从网络中下载图片并保存

    /**
     * @param call       okhttp的Call
     * @param comicId    漫画id
     * @param chapterId  chatpterId(下载封面为null)
     * @param url        链接
     * @param indexInPic 第几话的图片（封面为-1）
     */
    public static boolean downloadImage(Call call, String comicId, String chapterId, String url, int indexInPic) {
        // Returns true when the target file already holds data or the download is saved, and false
        // on any failure.
        try {
            File f;
            // A null chapterId selects the cover file; indexInPic is used only for chapter
            // pictures.
            if (chapterId == null) {//封面
                f = FileUtils.getComicCoverCacheFile(comicId);
            } else {//在章节图片文件中
                f = FileUtils.getDownloadPicFile(comicId, chapterId, indexInPic);
            }
            // A non-empty existing file counts as done and no request is made.
            if (f.exists() && f.length() > 0) {
                return true;
            }
            Response response;
            try {
                response = call.execute();
            } catch (IOException e) {
                // On a network failure any partial file is removed so it will not be mistaken for
                // a finished download.
                if (f.delete()) {
                    Log.e("", "download pic failed! IOException " + f.getAbsolutePath() + "has deleted");
                }
                return false;
            }
            // A failed HTTP status returns false without touching the file.
            if (response == null || !response.isSuccessful()) {
                Log.e("", url + " download failed! response: " + response);
                return false;
            } else {
                if (!f.exists()) {
                    try {
                        f.createNewFile();
                    } catch (IOException e) {
                        Log.e("", f.getAbsolutePath() + " create failed");
                    }
                }
                InputStream is = response.body().byteStream();
                FileUtils.inputStreamToFile(is, f);
                // Files of 1024 bytes or less are deleted and reported as failures, so a later
                // call fetches them again. Example: an 800-byte body gives false and no file.
                if (f.length() <= 1024) {
                    f.delete();
                    return false;
                } else {
                    return true;
                }
            }
        } catch (IOException e) {
        }
        // Reached when saving the stream throws an IOException.
        return false;
    }
}
