/*
 * Shows a comic's chapters in a list where the user picks chapters either to queue for download or
 * to delete their downloaded files, depending on the mode in the launching intent. onCreate reads
 * the intent extras and wires the adapter and listeners, and initEshelon sets up the header banner
 * and counts how many chapters can be chosen in this mode. A tap toggles one chapter and a long
 * press toggles all of them. The first pick slides the bottom banner in and the header out, and
 * clearing the picks reverses that. Tapping the bottom banner runs onButtonClick, which deletes or
 * enqueues the chosen chapters and closes the screen after a short delay.
 */
package com.zaldetra.oneoneseven.ui.activity;

import adrt.ADRTLogCatReader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.data.DownloadManager;
import com.zaldetra.oneoneseven.data.bean.Chapter;
import com.zaldetra.oneoneseven.data.bean.DownloadQueue;
import com.zaldetra.oneoneseven.service.DownloadService;
import com.zaldetra.oneoneseven.ui.adapter.ChapterAdapter;
import com.zaldetra.oneoneseven.ui.widget.EshelonBackgroundView;
import com.zaldetra.oneoneseven.util.FileUtils;
import com.zaldetra.oneoneseven.util.NetworkUtils;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;
import com.zaldetra.oneoneseven.util.Utils;

import java.util.List;

public class ChooserActivity extends BaseActivity {
    /**
     * Mode values read from EXTRA_MODE; they decide which chapters can be chosen and what the
     * bottom banner does.
     */
    public static final int MODE_CHOOSE_TO_DOWNLOAD = 0;
    public static final int MODE_CHOOSE_TO_DELETE = 1;

    /**
     * Intent extra keys for callers; EXTRA_CHAPTERS carries a parcelable array list of Chapter.
     */
    public static final String EXTRA_MODE = "extra_mode";
    public static final String EXTRA_COMIC_NAME = "extra_comic_name";
    public static final String EXTRA_COMIC_ID = "extra_comic_id";
    public static final String EXTRA_CHAPTERS = "extra_comic_chapters";

    private int mode;
    private int comicId;
    /**
     * Number of chapters selectable in the current mode, computed once in initEshelon; a long
     * press compares the adapter's choose count with it to decide between select all and clear.
     */
    private int choosableCount;

    private boolean reverseSort;
    /**
     * Mirrors the stored preference; while false, the header shows the long-press hint instead of
     * the mode title.
     */
    private boolean selectAllNotificationDismissed;

    private String comicName;

    private ListView listChapter;
    private ChapterAdapter adapter;

    private EshelonBackgroundView eshelonTop;
    private EshelonBackgroundView eshelonBottom;

    private List<Chapter> chapters;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_chapter);

        selectAllNotificationDismissed = SharedPreferencesUtils.getSelectAllNotificationDismissed
                (this);

        // A missing mode extra falls back to the download mode.
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_CHOOSE_TO_DOWNLOAD);
        comicName = getIntent().getStringExtra(EXTRA_COMIC_NAME);
        // Falls back to -1 when the caller passes no comic id.
        comicId = getIntent().getIntExtra(EXTRA_COMIC_ID, -1);
        chapters = getIntent().getParcelableArrayListExtra(EXTRA_CHAPTERS);

        eshelonTop = (EshelonBackgroundView) findViewById(R.id.eshelon_top);
        eshelonBottom = (EshelonBackgroundView) findViewById(R.id.eshelon_bottom);

        // Without chapters, the list, adapter, listeners and the bottom banner's click listener
        // are never set up, so only the banners are shown.
        if (chapters != null) {
            listChapter = (ListView) findViewById(R.id.list_chooser);
            adapter = new ChapterAdapter(this, true, true, mode);
            listChapter.setAdapter(adapter);

            adapter.updateList(chapters, reverseSort, true);
            listChapter.setOnScrollListener(new ScrollListener());
            listChapter.setOnItemLongClickListener(new ItemLongClickListener());
            listChapter.setOnItemClickListener(new ItemClickListener());

            initEshelon();
        }
    }

    private void initEshelon() {
        // Until the first long press dismisses the hint, the header shows the long-press hint;
        // after that it shows the title for the mode.
        if (!selectAllNotificationDismissed) eshelonTop.setText("长按任意项全选或取消");
        else {
            if (mode == MODE_CHOOSE_TO_DOWNLOAD) eshelonTop.setText("选择要下载的章节");
            else eshelonTop.setText("选择要删除的章节");
        }
        // Delete mode recolours both banners with the red header colour resource.
        if (mode == MODE_CHOOSE_TO_DELETE) {
            eshelonTop.setEshelonBackgroundColor(getResources().getColor(R.color
                    .choose_dialog_header_red));
            eshelonBottom.setEshelonBackgroundColor(getResources().getColor(R.color
                    .choose_dialog_header_red));
        }
        eshelonBottom.setOnClickListener(new BottomClickListener());

        // In download mode a chapter counts when downloadedTotal differs from image_total; in
        // delete mode it counts when they are equal. For example, chapters at 10/10, 4/10 and 0/12
        // give 2 in download mode and 1 in delete mode. image_total must parse as an int, or
        // parseInt throws during onCreate.
        choosableCount = 0;
        for (Chapter chapter : chapters)
            if (chapter.downloadedTotal != Integer.parseInt(chapter.image_total) && mode == MODE_CHOOSE_TO_DOWNLOAD)
                choosableCount++;
            else if (chapter.downloadedTotal == Integer.parseInt(chapter.image_total) && mode == MODE_CHOOSE_TO_DELETE)
                choosableCount++;
    }

    private void onButtonClick() {
        if (mode == MODE_CHOOSE_TO_DELETE) {
            DownloadManager downloadManager = DownloadManager.getInstance(getApplicationContext());
            // Making the banner unclickable keeps further taps from repeating the action while the
            // result label is shown.
            eshelonBottom.setClickable(false);
            List<Chapter> list = adapter.getChooseChapters();
            boolean success = true;
            for (Chapter chapter : list) {
                // success is ANDed with each result, so one failed file deletion makes the whole
                // run report failure. The loop still visits every chosen chapter and removes each
                // one from the download manager whatever the file result.
                success &= FileUtils.deleteChapter(comicId, chapter.chapter_id);
                downloadManager.removeChapter(comicId, chapter.chapter_id);
            }
            eshelonBottom.setText(success ? "删除完成" : "删除失败");
            // On success, the change broadcast is sent and the screen finishes after 400 ms so the
            // result label stays visible. On failure, the label returns to the delete count after
            // 400 ms.
            if (success) {
                sendBroadcast(new Intent("com.zaldetra.COMIC_CHANGED_RECEIVER"));
                new Handler().postDelayed(new FinishRunnable(), 400);
            } else new Handler().postDelayed(new UpdateCountRunnable(), 400);
        } else {
            // With no network, a toast is shown. With a network that is not Wi-Fi and the
            // mobile-download preference off, another toast is shown. Only otherwise are the
            // chapters enqueued.
            if (!NetworkUtils.isNetworkAvailable(this)) Toast.makeText(this, "你的网络不行啊", Toast
                    .LENGTH_SHORT).show();
            else if (NetworkUtils.isNetworkAvailable(this) && !NetworkUtils
                    .isWifiConnect(this) && !SharedPreferencesUtils
                    .getMobileNetworkDownload(this)) Toast.makeText(this, "移动网络下已禁止下载", Toast
                    .LENGTH_SHORT).show();
            else {
                eshelonBottom.setClickable(false);
                DownloadQueue downloadQueue = DownloadQueue.getInstance();
                eshelonBottom.setText("获取章节信息");
                // Chosen chapters go into the shared DownloadQueue singleton under the comic name
                // and id; DownloadService is then started to work through the queue.
                downloadQueue.addChapters(comicName, comicId, adapter.getChooseChapters());
                startService(new Intent(this, DownloadService.class));
                eshelonBottom.setText("已添加任务");
                new Handler().postDelayed(new FinishAfterAddRunnable(), 400);
            }
        }
    }

    /**
     * Download mode needs downloadedTotal below the parsed total and delete mode needs them equal.
     * For example, a 4/10 chapter can be chosen only for download, and a 10/10 chapter only for
     * delete.
     */
    private boolean chapterCanChoose(int position) {
        return mode == MODE_CHOOSE_TO_DOWNLOAD ?
                chapters.get(position).downloadedTotal < Integer.parseInt(chapters.get(position).image_total) :
                chapters.get(position).downloadedTotal == Integer.parseInt(chapters.get(position).image_total);
    }

    private void showBottomEshelon() {
        // The list moves up 48 dp to make room for the bottom banner.
        listChapter.animate().translationY(-Utils.dpToPx(this, 48)).setDuration(300).setInterpolator
                (new FastOutSlowInInterpolator()).setStartDelay(0);
        // The header slides up by its own height, and TopHideListener sets it GONE when the slide
        // ends.
        eshelonTop.animate().translationY(-eshelonTop.getHeight()).setInterpolator(new
                FastOutSlowInInterpolator()).setStartDelay(50).setDuration(300)
                .setListener(new TopHideListener());
        eshelonBottom.setVisibility(View.VISIBLE);
        eshelonBottom.setTranslationY(eshelonTop.getHeight());
        // The bottom banner starts one header height below its place and slides to 0 over 400 ms.
        // setListener(null) clears a BottomHideListener left by hideBottomEshelon, so the banner
        // is not hidden again once it has been shown.
        eshelonBottom.animate().translationY(0).setInterpolator(new FastOutSlowInInterpolator())
                .setStartDelay(0).setDuration(400).setListener(null);
    }

    /**
     * Reverses showBottomEshelon. The header is made visible before it slides back, and its
     * listener is cleared so TopHideListener cannot hide it again.
     */
    private void hideBottomEshelon() {
        listChapter.animate().translationY(0).setInterpolator(new FastOutSlowInInterpolator())
                .setDuration(300).setStartDelay(0);
        eshelonTop.setVisibility(View.VISIBLE);
        eshelonTop.animate().translationY(0).setInterpolator(new FastOutSlowInInterpolator())
                .setStartDelay(0).setDuration(400).setListener(null);
        // BottomHideListener sets the bottom banner GONE once it has slid out by its own height.
        eshelonBottom.animate().translationY(eshelonBottom.getHeight()).setInterpolator(new
                FastOutSlowInInterpolator()).setStartDelay(0).setDuration(300).setListener(new
                BottomHideListener());
    }

    @Override
    public boolean shouldShowMenu(int option) {
        // Returns false for any option.
        return false;
    }

    /**
     * Posted 400 ms after a successful delete; it only closes the screen.
     */
    class FinishRunnable implements Runnable {
        @Override
        public void run() {
            finish();
        }
    }

    /**
     * Posted 400 ms after chapters are enqueued; it only closes the screen.
     */
    class FinishAfterAddRunnable implements Runnable {
        @Override
        public void run() {
            finish();
        }
    }

    class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            // Any scroll-state change locks the adapter's animation; nothing here unlocks it.
            adapter.lockedAnimation(true);
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int
                visibleItemCount, final int totalItemCount) {
        }
    }

    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press on a chapter that cannot be chosen does nothing, but returning true
            // still consumes the event, so no click follows.
            if (chapterCanChoose(position)) {
                // If not all choosable chapters are chosen, all are selected and the banner is
                // shown if hidden; otherwise the choice is cleared. For example, with
                // choosableCount 5 and 2 chosen, a long press picks all 5 and the next one clears
                // them.
                if (adapter.getChooseCount() != choosableCount) {
                    adapter.chooseAll();
                    eshelonBottom.setText((mode == MODE_CHOOSE_TO_DOWNLOAD ? "开始下载" : "删除") + "(" + choosableCount + ")");
                    if (eshelonBottom.getVisibility() != View.VISIBLE)
                        showBottomEshelon();
                } else {
                    adapter.cancelChoose();
                    eshelonBottom.setText((mode == MODE_CHOOSE_TO_DOWNLOAD ? "开始下载" : "删除") + "(0)");
                    hideBottomEshelon();
                }
                // The first long press saves the dismissed flag to preferences and swaps the hint
                // for the mode title, so the hint never returns.
                if (!selectAllNotificationDismissed) {
                    if (mode == MODE_CHOOSE_TO_DOWNLOAD) eshelonTop.setText("选择要下载的章节");
                    else eshelonTop.setText("选择要删除的章节");
                    SharedPreferencesUtils.saveSelectAllNotificationDismissed(ChooserActivity
                            .this, true);
                    selectAllNotificationDismissed = true;
                }

            }
            return true;
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps on chapters that cannot be chosen are ignored.
            if (chapterCanChoose(position)) {
                View viewChoose = view.findViewById(R.id.view_chapter_choose);
                Chapter chapter = adapter.getChapter(position);
                if (!adapter.hasChoose(chapter)) {
                    // The check mark pops from scale 0 to 1 over 250 ms.
                    viewChoose.setVisibility(View.VISIBLE);
                    viewChoose.setScaleX(0);
                    viewChoose.setScaleY(0);
                    viewChoose.animate().scaleX(1).scaleY(1).setDuration(250).setInterpolator
                            (new FastOutSlowInInterpolator()).setListener(null).start();
                    // hasChoose is checked before addChoose, so the banner slides in only when
                    // this is the first chosen chapter.
                    if (!adapter.hasChoose()) showBottomEshelon();
                    adapter.addChoose(chapter);
                } else {
                    // The check mark shrinks over 250 ms and is then set GONE by HideViewListener.
                    viewChoose.animate().scaleX(0).scaleY(0).setDuration(250).setInterpolator
                            (new FastOutSlowInInterpolator()).setListener(new HideViewListener
                                    (viewChoose)).start();
                    adapter.removeChoose(chapter);
                    // removeChoose runs first, so the banner hides only once the last chosen
                    // chapter is removed.
                    if (!adapter.hasChoose()) hideBottomEshelon();
                }
                eshelonBottom.setText((mode == MODE_CHOOSE_TO_DOWNLOAD ? "开始下载" : "删除") + "(" + adapter.getChooseCount() + ")");
            }
        }

        /**
         * Sets the one view it was given to GONE when its animation ends.
         */
        class HideViewListener extends AnimatorListenerAdapter {
            private final View viewToHide;

            HideViewListener(View view) {
                viewToHide = view;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                viewToHide.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restores the delete count label after a failed delete has shown its message.
     */
    class UpdateCountRunnable implements Runnable {
        @Override
        public void run() {
            eshelonBottom.setText("删除(" + adapter.getChooseCount() + ")");
        }
    }

    class BottomClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onButtonClick();
        }
    }

    /**
     * Setting the banner GONE after it slides out also removes it from layout, so
     * showBottomEshelon's visibility check sees it as hidden.
     */
    class BottomHideListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(final Animator animation) {
            eshelonBottom.setVisibility(View.GONE);
        }
    }


    /**
     * Sets the header GONE after it slides up, so it takes no space or touches until
     * hideBottomEshelon shows it again.
     */
    class TopHideListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(final Animator animation) {
            eshelonTop.setVisibility(View.GONE);
        }
    }
}
