/*
 * Shows the downloads screen inside the drawer shell. onCreate finds the views, fits the title bar
 * and list padding around the system bars, builds the list adapter, and registers a broadcast
 * receiver whose listener rewrites the button and progress labels of visible rows as download
 * events arrive. The list data comes from the DownloadManager singleton: after a short delay when
 * it has already loaded, or through a second receiver that fires once loading ends. On devices
 * that need it, a storage permission request comes first, and its result leads back into
 * loadDownload. The adapter, the layout manager and insetBottom are shared between the inset
 * handler, the list setup and the download callbacks.
 */
package com.zaldetra.oneoneseven.ui.activity;

import adrt.ADRTLogCatReader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.bumptech.glide.Glide;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.data.DownloadManager;
import com.zaldetra.oneoneseven.data.bean.detail.ComicDetail;
import com.zaldetra.oneoneseven.receiver.DownloadReceiver;
import com.zaldetra.oneoneseven.receiver.LoadDownloadReceiver;
import com.zaldetra.oneoneseven.ui.adapter.DownloadAdapter;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;
import com.zaldetra.oneoneseven.util.Utils;

import java.util.List;

public class DownloadActivity extends BaseDrawerActivity {

    public static final String EXTRA_FROM_NAVIGATION = "from_navigation";

    private ImageButton menuButton;
    private TextView tvTitle;
    private ProgressBar pbLoading;
    private RecyclerView rvDownload;
    private View rootView;
    private View titleView;
    private ViewStub viewStubEmpty;
    private LinearLayoutManager linearLayoutManager;
    private DownloadAdapter adapter;
    /**
     * Bottom system-bar inset in pixels, handed to the adapter in initList; on Lollipop and later
     * the inset listener also refreshes it and pushes it to the adapter each time insets are
     * applied.
     */
    private int insetBottom;
    /**
     * Only set on the KitKat branch of initPadding, to a fixed 24dp status bar height.
     */
    private int insetTop;
    /**
     * Created only when the manager had not finished loading; otherwise it stays null, which
     * onDestroy checks before unregistering.
     */
    private LoadDownloadReceiver loadDownloadReceiver;
    private DownloadReceiver downloadReceiver;
    private DownloadManager downloadManager;
    /**
     * False until the first onResume has run, so the refresh in onResume skips the resume that
     * directly follows onCreate.
     */
    private boolean hasRunOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        // Start of the creation timing; in dev mode the elapsed time is shown as a toast, for
        // example "120ms".
        long startTime = System.currentTimeMillis();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        rootView = findViewById(R.id.download_root);
        viewStubEmpty = (ViewStub) findViewById(R.id.viewstub_empty_download);
        titleView = findViewById(R.id.title_bar);
        menuButton = (ImageButton) findViewById(R.id.ibtn_navigation);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        pbLoading = (ProgressBar) findViewById(R.id.progress_bar_titile_bar);
        rvDownload = (RecyclerView) findViewById(R.id.rv_download);

        // initPadding runs before initList so that, on the KitKat path, insetBottom already holds
        // the navigation bar height when the adapter receives it.
        initPadding();
        initTitleBar();
        initList();
        selectNavigationItem(R.id.navigation_item_download);

        long endTime = System.currentTimeMillis();
        if (SharedPreferencesUtils.getDevMode(this)) {
            Toast.makeText(this, endTime - startTime + "ms", Toast.LENGTH_SHORT).show();
        }
        // Registered after initList, so adapter and linearLayoutManager are already assigned when
        // the listener's callbacks read them.
        downloadReceiver = new DownloadReceiver();
        downloadReceiver.setProgressListener(getDownloadListener());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.communication.RECEIVER");
        registerReceiver(downloadReceiver, intentFilter);
    }

    private void initPadding() {
        if (Utils.hasLollipop()) {
            // On Lollipop and later the real insets arrive through this listener, which may run
            // again whenever insets change.
            rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    //titlebar
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                    // Pushes the title bar down below the status bar by the top inset.
                    params.topMargin = insets.getSystemWindowInsetTop();
                    titleView.setLayoutParams(params);
                    // list
                    int basePadding = rvDownload.getPaddingTop();
                    // Top padding leaves room for the status bar plus the 56dp title bar. For
                    // example, base 8px, a top inset of 63px and 56dp at density 3 (168px) give a
                    // top padding of 239px.
                    rvDownload.setPadding(
                            basePadding
                            , basePadding + insets.getSystemWindowInsetTop() + Utils.dpToPx(DownloadActivity.this, 56)
                            , basePadding
                            , basePadding + insets.getSystemWindowInsetBottom());
                    // The adapter may not exist yet if insets arrive before initList; in that case
                    // initList later passes the stored insetBottom instead.
                    if (adapter != null) {
                        adapter.setInsetBottom(insets.getSystemWindowInsetBottom());
                    }
                    insetBottom = insets.getSystemWindowInsetBottom();
                    return insets.consumeStableInsets();
                }
            });
        } else if (Utils.hasKitkat()) {
            insetTop = Utils.dpToPx(this, 24);
            insetBottom = Utils.getNavigationBarHeight(this);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
            layoutParams.topMargin = insetTop;
            titleView.setLayoutParams(layoutParams);
            //list
            int basePadding = rvDownload.getPaddingTop();
            // Same layout as the Lollipop branch, but built from the fixed values. On versions
            // below KitKat no padding is added at all.
            rvDownload.setPadding(
                    basePadding, basePadding + insetTop + Utils.dpToPx(this, 56)
                    , basePadding, basePadding + insetBottom);
        }
    }

    private void initTitleBar() {
        tvTitle.setText(R.string.downloads_manager);
        // The spinner stays visible until setData runs or the permission is denied.
        pbLoading.setVisibility(View.VISIBLE);
        MaterialMenuDrawable materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
        menuButton.setImageDrawable(materialMenu);

        // The burger icon only opens the drawer; its icon state is never changed here.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });
    }

    private void initList() {
        linearLayoutManager = new LinearLayoutManager(this);
        rvDownload.setHasFixedSize(true);
        rvDownload.setLayoutManager(linearLayoutManager);
        rvDownload.setItemAnimator(new DefaultItemAnimator());
        adapter = new DownloadAdapter(this, rootView, linearLayoutManager);
        adapter.setInsetBottom(insetBottom);
        rvDownload.setAdapter(adapter);
        // Any scroll state change locks the adapter's item animation. Nothing in this class sets
        // the lock back to false.
        rvDownload.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                adapter.lockedAnimation(true);
            }
        });

        // When the storage permission is still needed, loading waits for
        // onRequestPermissionsResult, which calls loadDownload on a grant.
        if (Utils.checkNeedsStoragePermission(this)) {
            Utils.requestStoragePermission(this); //will execute onRequestPermissionsResult
        } else {
            loadDownload();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On later resumes, reloads the adapter with the manager's current list. This is skipped
        // if the manager was never obtained or has not loaded yet.
        if (hasRunOnResume && downloadManager != null && downloadManager.hasLoadedDownloads()) {
            adapter.updateComicsDetail(downloadManager.getDownloads());
        }
        if (!hasRunOnResume) hasRunOnResume = true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the storage request is handled here; every other code goes to super. A denial, or
        // a result that does not have exactly one entry, shows the empty view and stops the
        // spinner.
        if (requestCode == Utils.REQUEST_CODE_STORAGE) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadDownload();
            } else {
                viewStubEmpty.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void loadDownload() {
        // The manager is fetched here rather than in onCreate, so it stays null until the
        // permission is granted or was not needed; onResume relies on that null check.
        downloadManager = DownloadManager.getInstance(this);
        if (downloadManager.hasLoadedDownloads()) { //manager has the downloads info
            // The manager already holds the data; setData runs 300 ms later on the thread that
            // created this Handler, which is the main thread for both callers.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setData(downloadManager.getDownloads());
                }
            }, 300);
        } else {
            //manager has not yet finished loading download info
            loadDownloadReceiver = new LoadDownloadReceiver();
            // When the manager signals that loading has finished, the list is read from it at that
            // moment.
            loadDownloadReceiver.setOnDownloadLoadedListener(new LoadDownloadReceiver.OnDownloadLoadedListener() {
                @Override
                public void onLoaded() {
                    setData(downloadManager.getDownloads());
                }
            });
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(LoadDownloadReceiver.NAME);
            // Listens only for the LoadDownloadReceiver.NAME action; onDestroy unregisters this
            // receiver.
            registerReceiver(loadDownloadReceiver, intentFilter);
        }
    }

    private void setData(List<ComicDetail> comicDetails) {
        // The spinner is hidden in both cases. An empty list shows the empty stub and leaves the
        // adapter untouched.
        pbLoading.setVisibility(View.GONE);
        if (comicDetails.size() == 0) {
            viewStubEmpty.setVisibility(View.VISIBLE);
        } else {
            adapter.updateComicsDetail(comicDetails);
            // Deleting is enabled only once a non-empty list has been given to the adapter.
            adapter.setCanDelete(true);
        }
    }

    public DownloadReceiver.DownloadListener getDownloadListener() {
        // Every callback with work to do maps comicId to an adapter position and updates the row
        // only when that position lies between the first and last visible positions and a holder
        // is found for it. Rows outside that range are not updated by this listener.
        return new DownloadReceiver.DownloadListener() {
            @Override
            public void onStart(int comicId) {
                int index = adapter.getComicPosition(comicId);
                int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

                if (index >= firstPosition && index <= lastPosition) {
                    RecyclerView.ViewHolder viewHolder = rvDownload.findViewHolderForPosition(index);
                    if (viewHolder != null) {
                        DownloadAdapter.DownloadViewHolder holder = (DownloadAdapter.DownloadViewHolder) viewHolder;
                        String text = holder.tvDownload.getText().toString();
                        Log.d("", "download btn text: " + text);
                        // If the label holds the resume word, only that word is swapped for the
                        // pause word, so the shown percentage is kept; any other label is reset to
                        // pause at 0%.
                        if (text.contains("继续")) {
                            holder.tvDownload.setText(holder.tvDownload.getText().toString().replaceAll("继续", "暂停"));
                        } else {
                            holder.tvDownload.setText("暂停(0%)");
                        }
                    }
                }
            }

            @Override
            public void onPaused(int comicId) {
            }

            // A new chapter was queued for download. The progress label must hold three
            // slash-separated integers, or Integer.parseInt throws.
            @Override
            public void onDownloadedChaptersInfo(int comicId) {
                int index = adapter.getComicPosition(comicId);
                int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

                if (index >= firstPosition && index <= lastPosition) {
                    RecyclerView.ViewHolder viewHolder = rvDownload.findViewHolderForPosition(index);
                    if (viewHolder != null) {
                        DownloadAdapter.DownloadViewHolder holder = (DownloadAdapter.DownloadViewHolder) viewHolder;
                        String progress = holder.tvProgress.getText().toString();
                        String[] progressSplit = progress.split("/");
                        int downloadedChapterNum = Integer.parseInt(progressSplit[0]);
                        // Only the middle field is raised by one. For example, "2/10/35" becomes
                        // setProgress(index, tvProgress, 2, 11, 35).
                        int downloadChapterNum = Integer.parseInt(progressSplit[1]) + 1;
                        int totalChapterNum = Integer.parseInt(progressSplit[2]);
                        adapter.setProgress(index, holder.tvProgress, downloadedChapterNum, downloadChapterNum, totalChapterNum);
                    }
                }
            }

            @Override
            public void onProgress(float progress, int comicId, String chapterId, boolean chapterFinished) {
                int index = adapter.getComicPosition(comicId);
                int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

                // A finished chapter first updates the counter label and then still falls through
                // to the button text update below.
                if (chapterFinished) {
                    // a chapter has finished: advance the chapter counter
                    if (index >= firstPosition && index <= lastPosition) {
                        RecyclerView.ViewHolder viewHolder = rvDownload.findViewHolderForAdapterPosition(index);
                        if (viewHolder != null) {
                            DownloadAdapter.DownloadViewHolder holder = (DownloadAdapter.DownloadViewHolder) viewHolder;
                            String progressInfo = holder.tvProgress.getText().toString();
                            String[] progressInfoSplit = progressInfo.split("/");
                            // A finished chapter raises the first field of the label by one and
                            // keeps the other two. For example, "2/10/35" becomes
                            // setProgress(index, tvProgress, 3, 10, 35).
                            int downloadedChapterNum = Integer.parseInt(progressInfoSplit[0]) + 1;
                            int downloadChapterNum = Integer.parseInt(progressInfoSplit[1]);
                            int totalChapterNum = Integer.parseInt(progressInfoSplit[2]);
                            adapter.setProgress(index, holder.tvProgress, downloadedChapterNum, downloadChapterNum, totalChapterNum);
                        }
                    }
                }
                // Runs for every progress event, whether or not a chapter just finished.
                if (index >= firstPosition && index <= lastPosition) {
                    RecyclerView.ViewHolder viewHolder = rvDownload.findViewHolderForAdapterPosition(index);
                    if (viewHolder != null) {
                        DownloadAdapter.DownloadViewHolder holder = (DownloadAdapter.DownloadViewHolder) viewHolder;
                        // Exactly 1.0 shows the finished label. Any other value shows a truncated
                        // percentage, so 0.456 gives "(45%)".
                        if (progress == 1.0f) {
                            holder.tvDownload.setText("下载更新");
                        } else {
                            holder.tvDownload.setText("暂停(" + ((int) (progress * 100)) + "%)");
                        }
                    }
                }
            }

            // On an error, the pause word in the button label is swapped for the resume word,
            // keeping the percentage text.
            @Override
            public void onError(int comicId) {
                int index = adapter.getComicPosition(comicId);
                int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastPosition = linearLayoutManager.findLastVisibleItemPosition();

                if (index >= firstPosition && index <= lastPosition) {
                    RecyclerView.ViewHolder viewHolder = rvDownload.findViewHolderForAdapterPosition(index);
                    if (viewHolder != null) {
                        DownloadAdapter.DownloadViewHolder holder = (DownloadAdapter.DownloadViewHolder) viewHolder;
                        holder.tvDownload.setText(holder.tvDownload.getText().toString().replaceAll("暂停", "继续"));
                    }
                }
            }

            @Override
            public void onFinish() {

            }
        };
    }

    /**
     * Posted so that tvTitle has been measured; the title starts one title height lower and fully
     * transparent, then slides up and fades in over 400 ms.
     */
    private void animateToolbar() {
        tvTitle.post(new Runnable() {
            @Override
            public void run() {
                tvTitle.setTranslationY(tvTitle.getHeight());
                tvTitle.setAlpha(0);
                tvTitle.animate()
                        .alpha(1)
                        .translationY(0)
                        .setStartDelay(0)
                        .setDuration(400)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }
                        });
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void startExitAnimation() {
        tvTitle.animate().alpha(0).setStartDelay(100).setDuration(200);
        rvDownload.animate().alpha(0).setStartDelay(100).setDuration(200);
    }

    @Override
    protected void onDestroy() {
        // The load receiver is unregistered only if loadDownload created it; downloadReceiver was
        // always registered in onCreate, and Glide's memory cache is cleared before the activity
        // goes.
        if (loadDownloadReceiver != null) {
            unregisterReceiver(loadDownloadReceiver);
        }
        unregisterReceiver(downloadReceiver);
        Glide.get(this).clearMemory();
        super.onDestroy();
    }
}
