/*
 * Drains a shared download queue on a background thread, one comic per loop pass: it fetches the
 * comic's detail data, then each chapter's picture list, then every picture. Progress is reported
 * two ways, through a notification per comic and through broadcasts of one reused Intent.
 * startDownload must run before the thread starts, because the thread reads the queue, builder and
 * notification manager that it sets. onCreate starts the work and onStartCommand only returns
 * START_NOT_STICKY. When the queue reports nothing left, the thread stops the service.
 */
package com.zaldetra.oneoneseven.service;

import adrt.ADRTLogCatReader;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.data.DownloadManager;
import com.zaldetra.oneoneseven.data.bean.Chapter;
import com.zaldetra.oneoneseven.data.bean.ComicPic;
import com.zaldetra.oneoneseven.data.bean.DownloadQueue;
import com.zaldetra.oneoneseven.receiver.DownloadReceiver;
import com.zaldetra.oneoneseven.ui.activity.DownloadActivity;
import com.zaldetra.oneoneseven.util.FileUtils;
import com.zaldetra.oneoneseven.util.NetworkUtils;

import java.io.File;
import java.util.List;

import okhttp3.Call;

public class DownloadService extends Service {
	private DownloadQueue downloadQueue;
	private Thread downloadThread;
	private NotificationCompat.Builder builder;
	private NotificationManager notificationManager;
	public static final String EXTRA_COMIC_ID = "extra_comic_id";
	public static final String EXTRA_CHAPTERS = "extra_chapters";
	/**
	 * The same Intent is reused for every broadcast, so extras put earlier stay on it; a
	 * STATE_FINISHED broadcast still carries the last chapter id and progress values.
	 */
	private Intent intent = new Intent("com.example.communication.RECEIVER");
	/**
	 * Set to the current comic id, so each comic gets its own notification entry; later notify
	 * calls with that id replace it.
	 */
	private static int notificationId;
	/**
	 * Set true before the thread starts and false only after the thread's loop ends.
	 */
	private boolean downloading;

	public class MyBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	/**
	 * Creates the notification manager and builder before the thread starts, because
	 * showNotification and setChapterFinished call both from that thread.
	 */
	public void startDownload(){
		downloading =true;
		downloadQueue = DownloadQueue.getInstance();
		Log.d("", "start download()");
		notificationManager = (NotificationManager) this.getApplication()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, DownloadActivity.class);
		// FLAG_UPDATE_CURRENT with request code 1 reuses one PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Application app = this.getApplication();

		// One builder serves every comic; setOngoing(true) keeps the notification from being
		// swiped away until setChapterFinished turns that off.
		builder = new NotificationCompat.Builder(app);
		builder.setSmallIcon(R.drawable.ic_notification_download)
				.setContentIntent(contentIntent).setAutoCancel(false).setOngoing(true);
		DownloadRunnable downloadRunnable = new DownloadRunnable();
		downloadThread = new Thread(downloadRunnable);
		downloadThread.start();
	}
	
	@Override
	public void onCreate() {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate();
		// The flag keeps a second startDownload from creating another thread while one is still
		// marked as running.
		if(!downloading){
			Log.d("","start download in start command");
			startDownload();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("", "onStartCommand()");
		
		// START_NOT_STICKY means the system does not recreate the service after killing it; queued
		// work waits for the next start.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A null binder means bind requests get no interface to this service.
		return null;
	}

	class DownloadRunnable implements Runnable {

		@Override
		public void run() {
			
			downloadQueue.start();
			Log.d("", "pre while loop");
			// Each pass handles one comic; a null from findToDownload also ends the loop.
			while (downloadQueue.hasComicToDownload()) {
				// Restores the downloading icon and ongoing flag that setChapterFinished changed
				// for the previous comic.
				builder.setSmallIcon(R.drawable.ic_notification_download);
				builder.setOngoing(true);
				DownloadQueue.DownloadInfo info = downloadQueue.findToDownload();
				if(info == null){
					break;
				}
				intent.putExtra(DownloadReceiver.EXTRA_DOWNLOAD_STATE, DownloadReceiver.STATE_COMIC_START);
				intent.putExtra(DownloadReceiver.EXTRA_DOWNLOADING_COMIC_ID, info.comicId);
				sendBroadcast(intent);
				notificationId = info.comicId;
				List<Chapter> downloadingChapters = info.downloadingChapters;
				// 1.download data...
				showNotificationDownloadingChapterData(info);
				boolean result = DownloadManager
						.downloadComicDetailData(info.comicId + "", DownloadManager.getInstance(DownloadService.this.getApplicationContext()));
				// A failed comic detail fetch skips pictures and ends this pass with an error, as
				// below.
				if (!result) {
					if (info.state == DownloadQueue.State.DOWNLOADING) {
						info.setError();
						intent.putExtra(DownloadReceiver.EXTRA_DOWNLOAD_STATE, DownloadReceiver.STATE_ERROR);
						sendBroadcast(intent);
					}
					setChapterFinished(info);
					continue;
				}
				// Sums image_total over the chosen chapters, for example "20" and "15" give 35; a
				// non-numeric value makes parseInt throw NumberFormatException. This sum is
				// broadcast as EXTRA_IMAGE_TOTAL, while the notification uses info.imageTotal.
				int imageTotal = 0;
				for (Chapter c : downloadingChapters) {
					imageTotal += Integer.parseInt(c.image_total);
					// Chapter data already stored was counted when it was stored or loaded.
					boolean stored = DownloadManager.getChapterPics(info.comicId + "", c.chapter_id) != null;
					 // Chapter data is requested for every chapter, even if it is already stored;
					 // only a first successful store is counted.
					 result = DownloadManager.downloadChapterDetailData(info.comicId+"", c.chapter_id);
					 if(result && !stored){
						 // Newly stored chapter data records the chapter with its image count and
						 // broadcasts STATE_DOWNLOADED_CHAPTER_INFO.
						 DownloadManager.getInstance(DownloadService.this.getApplicationContext()).addOneChapter(info.comicId, Integer.parseInt(c.image_total));
						 intent.putExtra(DownloadReceiver.EXTRA_DOWNLOAD_STATE, DownloadReceiver.STATE_DOWNLOADED_CHAPTER_INFO);
						 intent.putExtra(DownloadReceiver.EXTRA_DOWNLOADING_COMIC_ID, info.comicId);
						sendBroadcast(intent);
					 }
				}
				// 2.download all pics
				int progress = 0;
				showNotification(info);
				for (int i = 0; i < downloadingChapters.size(); i++) {
					Log.d("", "info state:" + info.state);
					// Pause and network are checked before each chapter and before each image, so
					// work stops at the next image boundary.
					if (info.isPaused() || !NetworkUtils.isNetworkAvailable(DownloadService.this
							.getApplicationContext())) {
						Log.d("", "break because paused");
						break;
					}
					Chapter chapter = downloadingChapters.get(i);
					List<ComicPic> pics = DownloadManager.getChapterPics(info.comicId
							+ "", chapter.chapter_id);
					// A chapter without a stored picture list never raises downloadedChapterTotal,
					// so the comic cannot reach the finished branch.
					if (pics == null) {
						continue;
					}
					Log.d("", "chapter:" + chapter.name + " image total:"
							+ pics.size());
					if (pics != null) {
						// a failed image ends this chapter, so the comic ends with an error
						int j = 0;
						while (j < pics.size()) {
							if (info.isPaused() || !NetworkUtils.isNetworkAvailable(DownloadService.this.getApplicationContext())) {
								Log.d("", "break 2 because paused");
								break;
							}
							Log.d("","chapter:"+chapter.name + " image total:" + pics.size() + " downloaded" + j);
							File picFile = FileUtils.getDownloadedPicFile(
									info.comicId + "", chapter.chapter_id, j);
							// A picture already on disk is counted without a request; when j is
							// the last index, for example 2 of 3 pictures, the chapter counts as
							// complete.
							if (picFile.exists()) {
								// skip
								progress++;
								info.downloadedImageTotal++;
								if (j == pics.size() - 1) {
									info.downloadedChapterTotal++;
								}
								j++;
								showNotification(info);
								continue;
							}
							Call call = DownloadManager.getImageDownloadCall(pics.get(j).location);
							// Hands the in-flight call to the queue before it runs.
							downloadQueue.setCurrentCall(call);
							result = DownloadManager.downloadImage(call,info.comicId + "",chapter.chapter_id, pics.get(j).location, j);
							if (result) {
								info.downloadedImageTotal++;
								if (j == pics.size() - 1) {
									info.downloadedChapterTotal++;
								}
								// downloadedTotal rises only for pictures fetched here, not for
								// files found on disk, and feeds EXTRA_CHAPTER_HAS_FINISHED below.
								chapter.downloadedTotal++;
								progress++;
								j++;
								DownloadManager.getInstance(DownloadService.this.getApplicationContext()).setChapterDownloadedNum(info.comicId, chapter.chapter_id);
								intent.putExtra(DownloadReceiver.EXTRA_IMAGE_TOTAL, imageTotal);
								intent.putExtra(DownloadReceiver.EXTRA_DOWNLOADING_COMIC_ID,info.comicId);
								intent.putExtra(
										DownloadReceiver.EXTRA_DOWNLOADING_CHAPTER_ID,
										chapter.chapter_id);
								intent.putExtra(DownloadReceiver.EXTRA_CHAPTER_HAS_FINISHED, chapter.downloadedTotal == Integer.parseInt(chapter.image_total));
								intent.putExtra(DownloadReceiver.EXTRA_PROGRESS, progress);
								intent.putExtra(DownloadReceiver.EXTRA_DOWNLOAD_STATE, DownloadReceiver.STATE_DOWNLOADING);
								sendBroadcast(intent);
								
								showNotification(info);
							} else {
								break;
							}
						}
					}
				}

				// A chapter counts only when its last picture is present, so equality means every
				// chapter has all its pictures.
				if (info.downloadedChapterTotal == info.chapterTotal) {
					Log.d("", "download finish");
					info.setFinished();
					downloadQueue.removeComic(info.comicId);
					DownloadManager.getInstance(DownloadService.this.getApplicationContext()).setFinished(
							info.comicId);
					intent.putExtra(DownloadReceiver.EXTRA_DOWNLOAD_STATE, DownloadReceiver.STATE_FINISHED);
					sendBroadcast(intent);
				} else {
					
					// A comic paused by the user keeps its PAUSED state and gets no error
					// broadcast; only one still DOWNLOADING is marked as an error.
					if (info.state == DownloadQueue.State.DOWNLOADING) {
						Log.d("", "download error");
						if (!info.isError()) {
							info.setError();
						}
						intent.putExtra(DownloadReceiver.EXTRA_DOWNLOAD_STATE, DownloadReceiver.STATE_ERROR);
						sendBroadcast(intent);
					}
				}
				setChapterFinished(info);
				// Reset because the next pass recounts files already on disk; keeping the old
				// value would count them twice.
				info.downloadedImageTotal = 0;
				downloadQueue.startNext();
			}
			// stopSelf comes before the flag is cleared, so the flag stays true until the loop has
			// fully ended.
			DownloadService.this.stopSelf();
			downloading = false;

		}

	}

	private void showNotificationDownloadingChapterData(DownloadQueue.DownloadInfo info) {
		builder.setContentTitle("正在下载 " + info.comicName);
		builder.setContentText("获取章节信息...");
		notificationManager.notify(notificationId, builder.build());
	}

	/**
	 * Draws a determinate bar from info.imageTotal and info.downloadedImageTotal, with chapter
	 * counts in the title.
	 */
	private void showNotification(DownloadQueue.DownloadInfo info) {
		int chapterTotal = info.chapterTotal;
		int downloadedChapterTotal = info.downloadedChapterTotal;
		int imageTotal = info.imageTotal;
		int downloadedImageTotal = info.downloadedImageTotal;
		builder.setProgress(imageTotal, downloadedImageTotal, false);
		builder.setContentTitle("正在离线 " + info.comicName
				+ " (" + downloadedChapterTotal + "/" + chapterTotal + ")");
		builder.setContentText("进度：" + downloadedImageTotal + "/" + imageTotal);
		notificationManager.notify(notificationId, builder.build());

	}

	/**
	 * Picks the icon and title from the final state; any other state keeps the previous title.
	 * Then it makes the notification dismissable and no longer ongoing, and shows the image count
	 * reached.
	 */
	private void setChapterFinished(DownloadQueue.DownloadInfo info) {
		int chapterTotal = info.chapterTotal;
		int downloadedChapterTotal = info.downloadedChapterTotal;
		int imageTotal = info.imageTotal;
		int downloadedImageTotal = info.downloadedImageTotal;
		if (info.state == DownloadQueue.State.FINISHED) {
			builder.setSmallIcon(R.drawable.ic_notification_check);
			builder.setContentTitle("下载完成 " + info.comicName
					+ " (" + downloadedChapterTotal + "/" + chapterTotal + ")");
		} else if (info.state == DownloadQueue.State.PAUSED) {
			builder.setSmallIcon(R.drawable.download_paused);
			builder.setContentTitle("下载暂停 " + info.comicName
					+ " (" + downloadedChapterTotal + "/" + chapterTotal + ")");
		} else if(info.state == DownloadQueue.State.ERROR) {
			builder.setSmallIcon(R.drawable.ic_notification_close);
			builder.setContentTitle("下载中断了 " + info.comicName
					+ " (" + downloadedChapterTotal + "/" + chapterTotal + ")");
		}
		builder.setAutoCancel(true);
		builder.setOngoing(false);
		builder.setContentText("进度：" + downloadedImageTotal + "/" + imageTotal);
		notificationManager.notify(notificationId, builder.build());
	}
	
	@Override
	public void onDestroy() {
		Log.d("","download service destroied");
		super.onDestroy();
	}

}
