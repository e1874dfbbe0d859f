/*
 * Backs a RecyclerView of downloaded comics, optionally headed by one prompt row that offers to
 * resume the unfinished downloads found on the first data load. updateComicsDetail supplies the
 * list and decides once whether that prompt exists; while the pending list has entries, each
 * position lookup subtracts one, so the prompt row and the data rows share one index space.
 * Download rows show chapter counts, a cover loaded through Glide, and a button whose label and
 * click action follow the shared DownloadQueue state; clicks queue, pause or resume chapters and
 * start DownloadService. A delete hides its row at once and removes files only when the undo
 * Snackbar closes without undo.
 */
package com.zaldetra.oneoneseven.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.Property;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.data.bean.Chapter;
import com.zaldetra.oneoneseven.data.bean.DownloadQueue;
import com.zaldetra.oneoneseven.data.bean.detail.ComicDetail;
import com.zaldetra.oneoneseven.service.DownloadService;
import com.zaldetra.oneoneseven.ui.activity.ChooserActivity;
import com.zaldetra.oneoneseven.ui.activity.ComicDetailActivity;
import com.zaldetra.oneoneseven.util.ColorUtils;
import com.zaldetra.oneoneseven.util.FileUtils;
import com.zaldetra.oneoneseven.util.NetworkUtils;
import com.zaldetra.oneoneseven.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The prompt row uses type 0 and data rows type 1; getItemViewType returns 0 only for position
     * 0 while the pending list has entries.
     */
    private static final int TYPE_DOWNLOAD = 1;
    private static final int TYPE_NOTIFICATION = 0;

    /**
     * After updateComicsDetail this is the caller's own list, so deletes and undos here also
     * change that list.
     */
    private List<ComicDetail> downloadComicDetails = new ArrayList<ComicDetail>();

    /**
     * Comics with at least one chapter whose detail data is downloaded but whose downloaded image
     * count differs from image_total; while non-empty, the prompt row sits at position 0, and
     * either prompt button clears it.
     */
    private List<ComicDetail> haveNotDownloadComics = new ArrayList<ComicDetail>();

    private Context context;

    private Activity activity;

    /**
     * Highest adapter position already animated in; starting at -1 lets position 0 animate, and
     * rows scrolled back into view keep their place without replaying.
     */
    private int lastAnimatedPos = -1;

    /**
     * 是否需要锁定第一次加载的页面，（不重新执行进入动画）
     */
    private boolean lockedAnimation;

    private View rootView;

    /**
     * Handed to Snackbar.make together with the delete message; callers set it through
     * setInsetBottom.
     */
    private int insetBottom;

    private LinearLayoutManager linearLayoutManager;

    /**
     * Delete clicks do nothing until setCanDelete(true) is called.
     */
    private boolean canDelete;

    /**
     * Comic ids in first-seen order; getComicPosition looks rows up here, and deletes and undos
     * edit it by index alongside downloadComicDetails.
     */
    private List<Integer> comicsId = new ArrayList<Integer>();

    private int colorPrimary;

    private int colorNormal;

    private boolean waitingForRefresh;

    /**
     * Makes the pending-download scan run on the first updateComicsDetail call only.
     */
    private boolean hasShownNotification;

    /**
     * Process-wide queue singleton whose per-comic flags drive the button labels and click
     * actions.
     */
    private DownloadQueue downloadQueue;

    private LayoutInflater inflater;

    public DownloadAdapter(Context context, View rootView, LinearLayoutManager linearLayoutManager) {
        super();
        this.context = context;
        // The context must be an Activity, since the cast throws ClassCastException otherwise; the
        // Activity is used to start services and screens.
        activity = (Activity) context;
        this.rootView = rootView;
        this.linearLayoutManager = linearLayoutManager;
        colorPrimary = context.getResources().getColor(R.color.primary);
        colorNormal = context.getResources().getColor(R.color.text_primary_light);
        downloadQueue = DownloadQueue.getInstance();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && haveNotDownloadComics.size() != 0) {
            return TYPE_NOTIFICATION;
        } else {
            return TYPE_DOWNLOAD;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than TYPE_DOWNLOAD gets the prompt layout.
        if (viewType == TYPE_DOWNLOAD) {
            return createDownloadViewHolder(parent);
        } else {
            return createNotificationViewHolder(parent);
        }
    }

    private RecyclerView.ViewHolder createDownloadViewHolder(ViewGroup parent) {
        DownloadViewHolder holder = new DownloadViewHolder(inflater
                .inflate(R.layout.item_download, parent, false));
        // Listeners are attached once per holder and read the holder's adapter position at click
        // time, so they follow the holder when it is rebound to another row.
        holder.vClickable.setOnClickListener(new ComicClickListener(holder));
        holder.tvDelete.setOnClickListener(new DeleteClickListener(holder));
        holder.tvDownload.setOnClickListener(new DownloadClickListener(holder));
        return holder;
    }

    private RecyclerView.ViewHolder createNotificationViewHolder(ViewGroup parent) {
        NotificationViewHolder holder = new NotificationViewHolder(
                inflater.inflate(R.layout.item_download_notification, parent, false));
        holder.tvOk.setOnClickListener(new OkClickListener());
        holder.tvNo.setOnClickListener(new NoClickListener());
        return holder;
    }

    static class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView tvNotificationTitle;
        public TextView tvNotificationContent;
        public TextView tvOk;
        public TextView tvNo;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            tvNotificationTitle = (TextView) itemView
                    .findViewById(R.id.tv_download_notification_title);
            tvNotificationContent = (TextView) itemView
                    .findViewById(R.id.tv_download_notification_content);
            tvOk = (TextView) itemView.findViewById(R.id.btn_download_notification_ok);
            tvNo = (TextView) itemView.findViewById(R.id.btn_download_notification_no);
        }
    }

    /**
     * ========================= 普通item的ViewHolder =======================
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder {
        public View vClickable;
        public TextView tvComicName;
        public TextView tvAuthor;
        public TextView tvProgress;
        public TextView tvDownload;
        public TextView tvDelete;
        public ImageView ivCover;

        public int primaryColor = Color.BLACK;

        public DownloadViewHolder(View itemView) {
            super(itemView);
            vClickable = itemView.findViewById(R.id.download_item_clickable_view);
            tvComicName = (TextView) itemView.findViewById(R.id.tv_download_name);
            tvAuthor = (TextView) itemView.findViewById(R.id.tv_download_author);
            tvProgress = (TextView) itemView.findViewById(R.id.tv_download_progress);
            tvDownload = (TextView) itemView.findViewById(R.id.tv_action_download);
            tvDelete = (TextView) itemView.findViewById(R.id.tv_action_delete);
            ivCover = (ImageView) itemView.findViewById(R.id.iv_download_cover);
        }
    }

    /**
     * ============================= 绑定ViewHolder  ============================
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position, which already accounts for the prompt row.
        if (getItemViewType(position) == TYPE_DOWNLOAD) {
            bindDownloadViewHolder((DownloadViewHolder) holder);
        } else if (getItemViewType(position) == TYPE_NOTIFICATION) {
            bindNotificationViewHolder((NotificationViewHolder) holder);
        }
    }

    private void bindDownloadViewHolder(DownloadViewHolder holder) {
        // getComicDetail shifts the adapter position down by one while the prompt row is shown.
        ComicDetail comicDetail = getComicDetail(holder.getAdapterPosition());
        holder.tvComicName.setText(comicDetail.comic.name);
        holder.tvAuthor.setText(comicDetail.comic.author.name);
        setProgress(holder.getAdapterPosition(), holder.tvProgress, comicDetail.comic.downloadedChapterNum,
                comicDetail.comic.downloadChapterNum, comicDetail.chapter_list.size());

        // Because && binds tighter than ||, this reads as (picture ratio not exactly 1 and chapter
        // JSON downloaded) or queued. A zero downloadPicNum gives NaN or Infinity, neither equal
        // to 1, so such a comic counts as unfinished when its JSON is present.
        if ((float) comicDetail.comic.downloadedPicNum / (float) comicDetail.comic.downloadPicNum != 1.0f
                && comicDetail.comic.hasChapterJsonDownloaded
                || downloadQueue.isInQueue(comicDetail.comic.comic_id) == true) {
            // Progress covers only the queued pictures, e.g. 30 of 120 gives 0.25, scaled to 25
            // and shown as 25% after the int cast; 0 of 0 gives NaN, which the cast turns into 0.
            float progress = ((float) comicDetail.comic.downloadedPicNumInQueue
                    / (float) comicDetail.comic.downloadQueuePicNum);
            progress = progress * 100;
            // A running task without error shows the pause label; an errored, paused or unqueued
            // comic shows the continue label with the same percent.
            if (downloadQueue.isInQueue(comicDetail.comic.comic_id) == true &&
                    downloadQueue.isPaused(comicDetail.comic.comic_id) == false) {
                if (downloadQueue.isError(comicDetail.comic.comic_id) == true) {
                    holder.tvDownload.setText("继续(" + (int) progress + "%)");
                } else {
                    holder.tvDownload.setText("暂停(" + (int) progress + "%)");
                }
            } else {
                holder.tvDownload.setText("继续(" + (int) progress + "%)");
            }
        } else {
            // Finished or never-started comics show the waiting label when queued behind others,
            // otherwise the label for downloading updates.
            if (downloadQueue.isWaiting(comicDetail.comic.comic_id) == true) {
                holder.tvDownload.setText("等待中");
            } else {
                holder.tvDownload.setText("下载更新");
            }
        }

        // The cover comes from the local cache file keyed by comic id, decoded at most 200 by 200
        // without a transition; CoverTarget also samples its colour.
        Glide.with(context)
                .load(FileUtils.getComicCoverCacheFile(comicDetail.comic.comic_id + ""))
                .override(200, 200)
                .dontAnimate()
                .into(new CoverTarget(holder.ivCover, holder));

        // Only rows past lastAnimatedPos animate, and only while animations are not locked.
        startEnterAnimation(holder.itemView, holder.getAdapterPosition());
    }

    private void bindNotificationViewHolder(NotificationViewHolder holder) {
        // The count shown is the number of pending comics, not chapters.
        holder.tvNotificationContent.setText(
                "当前有" + haveNotDownloadComics.size() + "个未完成的下载任务，是否继续全部任务？");
    }

    /**
     * Sets the image as usual, then derives the holder's primaryColor from the top band of the
     * bitmap, which ComicClickListener passes on to the detail screen.
     */
    class CoverTarget extends GlideDrawableImageViewTarget {
        private final DownloadViewHolder holder;

        CoverTarget(ImageView imageView, DownloadViewHolder holder) {
            super(imageView);
            this.holder = holder;
        }

        @Override
        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
            super.onResourceReady(resource, animation);
            Bitmap bitmap = null;
            // Animated covers are sampled from their first frame; any other drawable is cast to
            // GlideBitmapDrawable.
            if (resource instanceof GifDrawable) {
                bitmap = ((GifDrawable) resource).getFirstFrame();
            } else {
                bitmap = ((GlideBitmapDrawable) resource).getBitmap();
            }
            if (bitmap != null) {
                // The sampled band is 24dp tall converted to pixels and spans the full width, so
                // only the top of the cover feeds the palette.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f,
                        context.getResources().getDisplayMetrics());
                Palette.from(bitmap).maximumColorCount(3).clearFilters() /* by default palette ignores certain hues
                        (e.g. pure black/white) */
                        .setRegion(0, 0, bitmap.getWidth() - 1, height)
                        .generate(new PaletteListener(holder));
            }
        }

        @Override protected void setResource(GlideDrawable resource) {
            super.setResource(resource);
        }

        /**
         * Runs when the asynchronous palette finishes; until then primaryColor keeps its previous
         * value, black for a fresh holder.
         */
        class PaletteListener implements Palette.PaletteAsyncListener {
            private final DownloadViewHolder holder;

            PaletteListener(DownloadViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onGenerated(Palette palette) {
                // ColorUtils picks the swatch with the largest population.
                Palette.Swatch swatch = ColorUtils.getMostPopulousSwatch(palette);
                holder.primaryColor = swatch.getRgb();
            }
        }
    }

    /**
     * For every pending comic, queues the chapters that have detail data but fewer downloaded
     * images than image_total, then starts DownloadService and drops the prompt row.
     */
    class OkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            for (ComicDetail comicDetail : haveNotDownloadComics) {
                List<Chapter> chapterList = new ArrayList<Chapter>();
                for (Chapter chapter : comicDetail.chapter_list) {
                    if (chapter.hasDownloadedDetailData == true &&
                            chapter.downloadedTotal != Integer.parseInt(chapter.image_total)) {
                        chapterList.add(chapter);
                    }
                }
                downloadQueue.addChapters(comicDetail.comic.name, comicDetail.comic.comic_id, chapterList);
            }
            Intent intent = new Intent(activity, DownloadService.class);
            activity.startService(intent);
            // Row 0 removal is announced and the list then cleared; from then on, adapter
            // positions map straight onto downloadComicDetails.
            notifyItemRemoved(0);
            haveNotDownloadComics.clear();
        }
    }

    class NoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dismisses the prompt without queuing anything; it does not come back, because the
            // scan runs only once.
            notifyItemRemoved(0);
            haveNotDownloadComics.clear();
        }
    }

    /**
     * =============================== click listener =======================================================
     */
    class ComicClickListener implements View.OnClickListener {
        private final DownloadViewHolder holder;

        ComicClickListener(DownloadViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // 启动comicDetail界面
            ComicDetailActivity
                    .startActivityWithComic(activity, holder.ivCover,
                            getComicDetail(holder.getAdapterPosition()).comic,
                            holder.primaryColor);
        }
    }

    /**
     * hasUndo belongs to this listener, so to one holder, and records whether the current
     * Snackbar's undo was used.
     */
    class DeleteClickListener implements View.OnClickListener {
        private final DownloadViewHolder holder;
        private boolean hasUndo;

        DeleteClickListener(DownloadViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (canDelete == true) {
                ComicDetail comicDetail = getComicDetail(holder.getAdapterPosition());
                int comicId = comicDetail.comic.comic_id;
                // Folder of this comic's files: the download root followed by the id.
                String path = FileUtils.getDownloadPath() + comicId;

                int position = holder.getAdapterPosition();
                downloadComicDetails.remove(comicDetail);
                // getComicDetailPosition returns an int, so List.remove(int) removes by index,
                // keeping comicsId aligned with downloadComicDetails; e.g. adapter position 3 with
                // the prompt shown removes index 2.
                comicsId.remove(getComicDetailPosition(position));
                notifyItemRemoved(position);
                // The Snackbar appears 400 ms later on the clicking thread's looper, after the
                // remove animation has had time to run; files go only when it is dismissed.
                new Handler().postDelayed(new DeleteRunnable(comicDetail, position, comicId, path), 400);
            }
        }

        class DeleteRunnable implements Runnable {
            private final ComicDetail comicDetail;
            private final int position;
            private final int comicId;
            private final String path;

            DeleteRunnable(ComicDetail comicDetail, int position, int comicId, String path) {
                this.comicDetail = comicDetail;
                this.position = position;
                this.comicId = comicId;
                this.path = path;
            }

            @Override
            public void run() {
                // Message is the deleted string, a space, then the comic name.
                String showText = context.getResources().getString(R.string.deleted) + " " + comicDetail.comic.name;
                Snackbar snackbar = Snackbar.make(rootView,
                        showText, Snackbar.LENGTH_LONG, insetBottom);
                // The action restores the row; the callback decides on dismissal whether the files
                // are deleted.
                snackbar.setAction(R.string.undo, new UndoClickListener(position, comicDetail, comicId));
                snackbar.setCallback(new UndoCallback(path));
                snackbar.show();
            }

            class UndoClickListener implements View.OnClickListener {
                private final int position;
                private final ComicDetail comicDetail;
                private final int comicId;

                UndoClickListener(int position, ComicDetail comicDetail, int comicId) {
                    this.position = position;
                    this.comicDetail = comicDetail;
                    this.comicId = comicId;
                }

                @Override
                public void onClick(View v) {
                    // Guards against a second restore from repeated action clicks.
                    if (hasUndo == false) {
                        hasUndo = true;
                        // Reinserts at the list index derived from the saved adapter position,
                        // using the prompt state at undo time.
                        downloadComicDetails.add(getComicDetailPosition(position), comicDetail);
                        comicsId.add(getComicDetailPosition(position), comicId);
                        notifyItemInserted(position);
                    }
                }
            }

            class UndoCallback extends Snackbar.Callback {
                private final String path;

                UndoCallback(String path) {
                    this.path = path;
                }

                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // Any dismissal, whether timeout, swipe or the undo action itself, deletes the
                    // folder unless undo ran; hasUndo is then reset so the next delete from this
                    // holder starts fresh.
                    if (hasUndo == false) {
                        FileUtils.deleteDirectory(path);
                    }
                    hasUndo = false;
                }
            }
        }
    }

    /**
     * Based on the queue state of the row's comic, either opens chapter picking, queues unfinished
     * chapters, pauses, or resumes.
     */
    class DownloadClickListener implements View.OnClickListener {
        private final DownloadViewHolder holder;

        DownloadClickListener(DownloadViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            ComicDetail comicDetail = getComicDetail(holder.getAdapterPosition());
            int comicId = comicDetail.comic.comic_id;
            // Same ratio as the label test; exactly 1 means every counted picture is downloaded.
            float percent = (float) comicDetail.comic.downloadedPicNum / (float) comicDetail.comic.downloadPicNum;
            // Not queued and either complete or without chapter JSON: ChooserActivity is opened to
            // pick chapters.
            if (downloadQueue.isInQueue(comicId) != true &&
                    (percent == 1 || comicDetail.comic.hasChapterJsonDownloaded == false)) {
                Intent intent = new Intent(activity, ChooserActivity.class);
                intent.putExtra(ChooserActivity.EXTRA_COMIC_NAME, comicDetail.comic.name);
                intent.putExtra(ChooserActivity.EXTRA_COMIC_ID, comicId);
                // The cast needs chapter_list to be an ArrayList at runtime; any other List type
                // throws ClassCastException.
                intent.putParcelableArrayListExtra(ChooserActivity.EXTRA_CHAPTERS,
                        (ArrayList<Chapter>) getComicDetail(holder.getAdapterPosition()).chapter_list);
                activity.startActivity(intent);
            } else {
                // Without network, only a comic that is already downloading may be toggled; any
                // other comic shows a toast and stops here.
                if (!NetworkUtils.isNetworkAvailable(context) && downloadQueue.isDownloading(comicId) != true) {
                    Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Not queued: queue the chapters that have detail data but fewer downloaded images
                // than image_total, the same filter as the prompt.
                if (downloadQueue.isInQueue(comicId) != true) {
                    Log.d("", "add chapter:" + comicId);
                    List<Chapter> chapterList = new ArrayList<Chapter>();
                    for (Chapter chapter : comicDetail.chapter_list) {
                        if (chapter.hasDownloadedDetailData == true &&
                                chapter.downloadedTotal != Integer.parseInt(chapter.image_total)) {
                            chapterList.add(chapter);
                        }
                    }
                    downloadQueue.addChapters(comicDetail.comic.name, comicId, chapterList);
                } else if ((downloadQueue.isPaused(comicId) != true && downloadQueue.isError(comicId) != true)
                        || downloadQueue.isWaiting(comicId) == true) {
                    // Reached when running without error, or when waiting. A running task is
                    // paused and the pause word in its label swapped for continue, keeping the
                    // percent.
                    if (downloadQueue.isPaused(comicId) != true && downloadQueue.isWaiting(comicId) != true) {
                        downloadQueue.pauseTask(comicId);
                        Log.d("", "pause");
                        holder.tvDownload.setText(holder.tvDownload.getText().toString().replaceAll("暂停", "继续"));
                    } else {
                        // A waiting task is paused and labelled continue, and the method returns
                        // without starting the service.
                        if (downloadQueue.isWaiting(comicId) == true) {
                            downloadQueue.pauseTask(comicId);
                            holder.tvDownload.setText("继续");
                        }
                        return;
                    }
                } else {
                    // Paused or errored: the task is restarted, and if the queue is busy with
                    // another comic it waits, so the label says waiting.
                    Log.d("", "continue");
                    downloadQueue.startTask(comicId);
                    if (!downloadQueue.isFree()) {
                        //进入队列
                        holder.tvDownload.setText("等待中");
                    }
                }
                // Queuing, pausing a running task and resuming all end here by starting
                // DownloadService.
                Intent intent = new Intent(activity, DownloadService.class);
                activity.startService(intent);
            }
        }
    }

    /**
     * ============================== set progress =========================================================
     */

    public void setProgress(int position, TextView tvProgress,
                            int downloadedChapterNum, int downloadChapterNum, int totalChapterNum) {
        // Text is downloaded/selected/total, e.g. 3/5/20; the part 3/5 gets the large text
        // appearance, and the downloaded count 3 gets the primary colour when above zero.
        String showText = downloadedChapterNum + "/" + downloadChapterNum + "/" + totalChapterNum;
        SpannableString ss = new SpannableString(showText);
        ss.setSpan(new TextAppearanceSpan(context, android.R.style.TextAppearance_Large),
                0, (downloadedChapterNum + "/" + downloadChapterNum).length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (downloadedChapterNum > 0) {
            ss.setSpan(new ForegroundColorSpan(colorPrimary), 0,
                    (downloadedChapterNum + "").length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        tvProgress.setText(ss);
    }

    public void setInsetBottom(int insetBottom) {
        this.insetBottom = insetBottom;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    @Override
    public int getItemCount() {
        // One extra row while the prompt is pending.
        return haveNotDownloadComics.size() == 0 ? downloadComicDetails.size() : downloadComicDetails.size() + 1;
    }

    /**
     * Each position animates on its first binding only; e.g. position 3 slides up from 75dp and
     * fades in over 600 ms after a 240 ms delay, on a hardware layer that AnimatorEndListener
     * removes.
     */
    private void startEnterAnimation(View itemView, int position) {
        if (lockedAnimation == false && position > lastAnimatedPos) {
            itemView.setTranslationY(Utils.dpToPx(context, 75));
            itemView.setAlpha(0.f);
            itemView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            itemView.animate()
                    .translationY(0)
                    .alpha(1.f)
                    .setDuration(600)
                    .setInterpolator(new DecelerateInterpolator(3.f))
                    .setStartDelay(80 * position)
                    .setListener(new AnimatorEndListener(itemView)).start();
            lastAnimatedPos = position;
        }
    }

    /**
     * Lets the caller turn the entry animation off or back on.
     */
    public void lockedAnimation(boolean lock) {
        lockedAnimation = lock;
    }

    private ComicDetail getComicDetail(int position) {
        return downloadComicDetails.get(getComicDetailPosition(position));
    }

    /**
     * 由于可能会有下载更新的提示，这代表有一个额外的item，所以需要特殊处理
     */
    private int getComicDetailPosition(int position) {
        if (haveNotDownloadComics.size() > 0) {
            // Pre-decrement returns the position minus one, so data row 1 maps to list index 0.
            return --position;
        } else {
            return position;
        }
    }

    /**
     * Clears the start delay on the view's animator, which View.animate reuses, so later
     * animations start at once, and drops the hardware layer.
     */
    class AnimatorEndListener extends AnimatorListenerAdapter {
        private final View itemView;

        AnimatorEndListener(View itemView) {
            this.itemView = itemView;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            itemView.animate().setStartDelay(0).cancel();
            itemView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * 更新数据
     */
    public void updateComicsDetail(List<ComicDetail> comicsDetail) {
        // The given list itself is kept, not a copy.
        downloadComicDetails = comicsDetail;
        // The first time only, the comics that the resume-all row would queue and that are not in
        // the queue are offered to it.
        if (!hasShownNotification) {
            hasShownNotification = true;
            for (ComicDetail comicDetail : comicsDetail) {
                for (Chapter chapter : comicDetail.chapter_list) {
                    if (chapter.hasDownloadedDetailData == true && chapter.downloadedTotal != Integer
                            .parseInt(chapter.image_total) && !downloadQueue.isInQueue(comicDetail.comic.comic_id)) {
                        haveNotDownloadComics.add(comicDetail);
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
        // Ids are appended in list order when first seen and are not removed here.
        for (ComicDetail comicDetail : comicsDetail) {
            int comicId = comicDetail.comic.comic_id;
            if (!comicsId.contains(comicId)) {
                comicsId.add(comicId);
            }
        }
    }

    public int getComicPosition(int comicId) {
        // This returns -1 when the id has never been seen. Rows sit one lower while the
        // resume-all row is shown.
        int index = comicsId.indexOf(comicId);
        // Example: an id at index 2 with the prompt shown maps to row 3.
        return index >= 0 && haveNotDownloadComics.size() > 0 ? index + 1 : index;
    }

    /**
     * ColorMatrix applies a saturation but does not report it, so the last value is kept here for
     * SATURATION to read back, letting a Property-based animator drive it.
     */
    public static class ObservableColorMatrix extends ColorMatrix {
        private float saturation = 1f;

        public static final Property<ObservableColorMatrix, Float> SATURATION =
                new FloatProperty<ObservableColorMatrix>("saturation") {
                    @Override public void setValue(ObservableColorMatrix cm, float v) {
                        cm.setSaturation(v);
                    }

                    @Override public Float get(ObservableColorMatrix cm) {
                        return cm.getSaturation();
                    }
                };

        public float getSaturation() {
            return saturation;
        }

        /**
         * Records the value before applying it to the matrix.
         */
        @Override public void setSaturation(float saturation) {
            this.saturation = saturation;
            super.setSaturation(saturation);
        }
    }

    /**
     * Routes the boxed set through the primitive setValue; a null Float throws
     * NullPointerException when unboxed.
     */
    public abstract static class FloatProperty<T> extends Property<T, Float> {

        /**
         * A type-specific variant of {@link #set(Object, Object)} taking a primitive <code>float</code>.
         */
        public abstract void setValue(T object, float value);

        public FloatProperty(String name) {
            super(Float.class, name);
        }

        @Override final public void set(T object, Float value) {
            setValue(object, value);
        }
    }
}
