/*
 * Turns download progress broadcasts into DownloadListener calls. Each intent carries a state
 * code, image counts, a comic id, a chapter id and a chapter-finished flag; onReceive derives a
 * progress fraction, then dispatches by state. isDownloading and getProgress expose the last known
 * status to callers that poll instead of listening.
 */
package com.zaldetra.oneoneseven.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadReceiver extends BroadcastReceiver {

    public interface DownloadListener{
        void onStart(int comicId);
        void onPaused(int comicId);
        void onProgress(float progressPercent, int comicId, String chapterId, boolean chapterFinished);
        void onDownloadedChaptersInfo(int comicId);
        void onError(int comicId);
        void onFinish();
    }

    /**
     * Set on the first STATE_DOWNLOADING broadcast and cleared only by STATE_FINISHED; an error
     * leaves it unchanged.
     */
    private boolean isDownloading = false;

    public static final String EXTRA_DOWNLOAD_CHAPTER_NUM = "download_chapter_num";

    public static final String EXTRA_DOWNLOAD_STATE = "download_state";

    public static final String EXTRA_IMAGE_TOTAL = "image_total";
    public static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";
    public static final String EXTRA_DOWNLOADING_COMIC_ID="downloading_comic_id";
    public static final String EXTRA_DOWNLOADING_CHAPTER_ID="downloading_chapter_id";
    public static final String EXTRA_CHAPTER_HAS_FINISHED = "downloading_chapter_has_finished";

    public static final int STATE_COMIC_START = 0;
    public static final int STATE_DOWNLOADED_CHAPTER_INFO = 1;
    public static final int STATE_DOWNLOADING=2;
    public static final int STATE_ERROR=3;
    public static final int STATE_FINISHED=4;

    private DownloadListener listener;

    /**
     * A fraction, not a percent: image 5 of 20 gives 0.25, and a missing or zero total gives 0.
     */
    private float progress;

    /**
     * Takes the comic id of the first broadcast that carries one and keeps it after that; -1 means
     * none has arrived yet.
     */
    private int downloadingComicId = -1;

    private String downloadingChapterId;

    public boolean isDownloading(){
        return isDownloading;
    }

    public float getProgress(){
        return progress;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        int downloadState = intent.getIntExtra(EXTRA_DOWNLOAD_STATE, -1);
        int imageTotal = intent.getIntExtra(EXTRA_IMAGE_TOTAL, 0);
        int currentImage = intent.getIntExtra(EXTRA_PROGRESS, 0);
        progress = imageTotal == 0 ? 0 : (float)currentImage / (float)imageTotal;
        boolean chapterHasFinished = intent.getBooleanExtra(EXTRA_CHAPTER_HAS_FINISHED, false);
        int comicId = intent.getIntExtra(EXTRA_DOWNLOADING_COMIC_ID, -1);
        String chapterId = intent.getStringExtra(EXTRA_DOWNLOADING_CHAPTER_ID);
        if(downloadingComicId == -1)
            downloadingComicId = comicId;
        if(downloadingChapterId == null)
            downloadingChapterId = chapterId;
        // Progress and the latched ids are updated before this check, but with no listener or no
        // comic id the state is not dispatched and isDownloading is left as it was.
        if(listener == null || comicId == -1)
            return;
        switch (downloadState){
            case STATE_COMIC_START:
                listener.onStart(comicId);
                break;
            case STATE_DOWNLOADED_CHAPTER_INFO:
                listener.onDownloadedChaptersInfo(comicId);
                break;
            case STATE_DOWNLOADING:
                if(!isDownloading)
                    isDownloading = true;
                listener.onProgress(progress, comicId, chapterId, chapterHasFinished);
                break;
            case STATE_ERROR:
                listener.onError(comicId);
                break;
            case STATE_FINISHED:
                isDownloading = false;
                listener.onFinish();
                break;
            // Unknown states, including -1 for a missing state extra, are ignored.
            default:break;

        }
    }

    public void setProgressListener(DownloadListener listener){
        this.listener = listener;
    }
}
