package com.zaldetra.oneoneseven.data.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;

/**
 * The one queue of comics to download, shared by the screens and the download service thread.
 * Comics download one at a time in queue order; only the service thread makes a comic DOWNLOADING.
 */
public class DownloadQueue {

    public enum State {
        WAITING, DOWNLOADING, PAUSED, ERROR, FINISHED
    }

    public static class DownloadInfo {
        public int comicId;
        public String comicName;
        // Copy-on-write, so chapters added while the service iterates it cause no
        // ConcurrentModificationException.
        public List<Chapter> downloadingChapters = new CopyOnWriteArrayList<>();
        public volatile State state = State.WAITING;
        public int chapterTotal;
        public int downloadedChapterTotal;
        public int imageTotal;
        public int downloadedImageTotal;

        DownloadInfo(String comicName, int comicId) {
            this.comicName = comicName;
            this.comicId = comicId;
        }

        public boolean isPaused() {
            return state == State.PAUSED;
        }

        public boolean isError() {
            return state == State.ERROR;
        }

        public void setError() {
            state = State.ERROR;
        }

        public void setFinished() {
            state = State.FINISHED;
        }
    }

    private static DownloadQueue downloadQueue;
    private final List<DownloadInfo> infos = new ArrayList<>();
    private Call currentCall;

    private DownloadQueue() {
    }

    public static synchronized DownloadQueue getInstance() {
        if (downloadQueue == null) {
            downloadQueue = new DownloadQueue();
        }
        return downloadQueue;
    }

    /**
     * Chapters already queued for the comic (same chapter_id) are skipped. A paused or failed comic
     * goes back to waiting at the end of the queue.
     */
    public synchronized void addChapters(String comicName, int comicId, List<Chapter> chapters) {
        DownloadInfo info = find(comicId);
        if (info == null) {
            info = new DownloadInfo(comicName, comicId);
            infos.add(info);
        } else if (info.state == State.PAUSED || info.state == State.ERROR) {
            requeue(info);
        }
        outer:
        for (Chapter chapter : chapters) {
            for (Chapter c : info.downloadingChapters) {
                if (c.chapter_id.equals(chapter.chapter_id)) continue outer;
            }
            // A copy: the service counts its pictures, and callers may hand in the chapters whose
            // counts DownloadManager keeps.
            info.downloadingChapters.add(new Chapter(chapter.name, chapter.image_total, chapter.chapter_id,
                    chapter.type, chapter.size, chapter.pass_time, chapter.release_time, chapter.prise,
                    chapter.is_free, chapter.downloadedTotal, chapter.hasDownloadedDetailData));
            info.chapterTotal++;
            info.imageTotal += Integer.parseInt(chapter.image_total);
        }
    }

    public synchronized void start() {
        currentCall = null;
        findToDownload();
    }

    public synchronized boolean hasComicToDownload() {
        for (DownloadInfo info : infos) {
            if (info.state == State.WAITING || info.state == State.DOWNLOADING) return true;
        }
        return false;
    }

    /**
     * Returns the downloading comic, or makes the first waiting one downloading; null if none.
     * Its pass counters restart from zero, as the service recounts the files on disk.
     */
    public synchronized DownloadInfo findToDownload() {
        DownloadInfo found = null;
        for (DownloadInfo info : infos) {
            if (info.state == State.DOWNLOADING) {
                found = info;
                break;
            }
            if (found == null && info.state == State.WAITING) found = info;
        }
        if (found != null) {
            found.state = State.DOWNLOADING;
            found.downloadedChapterTotal = 0;
            found.downloadedImageTotal = 0;
        }
        return found;
    }

    public synchronized void startNext() {
        start();
    }

    public synchronized void removeComic(int comicId) {
        for (int i = 0; i < infos.size(); i++) {
            if (infos.get(i).comicId == comicId) {
                infos.remove(i);
                return;
            }
        }
    }

    public synchronized void setCurrentCall(Call call) {
        currentCall = call;
    }

    public synchronized boolean isInQueue(int comicId) {
        return find(comicId) != null;
    }

    public synchronized boolean isWaiting(int comicId) {
        return hasState(comicId, State.WAITING);
    }

    public synchronized boolean isDownloading(int comicId) {
        return hasState(comicId, State.DOWNLOADING);
    }

    public synchronized boolean isPaused(int comicId) {
        return hasState(comicId, State.PAUSED);
    }

    public synchronized boolean isError(int comicId) {
        return hasState(comicId, State.ERROR);
    }

    /**
     * True when no comic is downloading.
     */
    public synchronized boolean isFree() {
        for (DownloadInfo info : infos) {
            if (info.state == State.DOWNLOADING) return false;
        }
        return true;
    }

    /**
     * Pausing the downloading comic cancels its current call; the service loop then stops on
     * isPaused().
     */
    public synchronized void pauseTask(int comicId) {
        DownloadInfo info = find(comicId);
        if (info == null) return;
        if (info.state == State.DOWNLOADING && currentCall != null) currentCall.cancel();
        info.state = State.PAUSED;
    }

    public synchronized void continueTask(int comicId) {
        startTask(comicId);
    }

    /**
     * A paused or failed comic waits at the end of the queue until the service reaches it.
     */
    public synchronized void startTask(int comicId) {
        DownloadInfo info = find(comicId);
        if (info != null && (info.state == State.PAUSED || info.state == State.ERROR)) requeue(info);
    }

    private void requeue(DownloadInfo info) {
        infos.remove(info);
        infos.add(info);
        info.state = State.WAITING;
    }

    private boolean hasState(int comicId, State state) {
        DownloadInfo info = find(comicId);
        return info != null && info.state == state;
    }

    // A finished comic is about to be removed, so it no longer counts as queued.
    private DownloadInfo find(int comicId) {
        for (DownloadInfo info : infos) {
            if (info.comicId == comicId && info.state != State.FINISHED) return info;
        }
        return null;
    }
}
