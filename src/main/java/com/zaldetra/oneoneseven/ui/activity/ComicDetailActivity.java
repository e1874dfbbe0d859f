/*
 * Shows one comic's detail screen: a parallax cover above a ListView whose first two rows are
 * header views (a top spacer and an info header), followed by the chapter rows, under a title bar
 * whose title fades in once the info header scrolls beneath it. The comic and an accent colour
 * arrive as intent extras. onCreate builds the title bar, cover and list, then either asks for
 * storage permission or goes straight to loadDetail. loadDetail shows a downloaded copy first when
 * DownloadManager has one, then lets a ComicManager subclass deliver the stored or network detail,
 * which replaces comicDetail and refreshes the cover and chapter list. Two broadcast receivers,
 * registered in onCreate and unregistered in onDestroy, reload the chapter list when downloads
 * change, and the menu entries depend on DownloadQueue state and comicDetail.
 */
package com.zaldetra.oneoneseven.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.data.ComicManager;
import com.zaldetra.oneoneseven.data.DownloadManager;
import com.zaldetra.oneoneseven.data.bean.Comic;
import com.zaldetra.oneoneseven.data.bean.DownloadQueue;
import com.zaldetra.oneoneseven.data.bean.detail.ComicDetail;
import com.zaldetra.oneoneseven.receiver.ComicChangedReceiver;
import com.zaldetra.oneoneseven.receiver.DownloadReceiver;
import com.zaldetra.oneoneseven.service.DownloadService;
import com.zaldetra.oneoneseven.ui.adapter.ChapterAdapter;
import com.zaldetra.oneoneseven.ui.appmenu.AppMenuButtonHelper;
import com.zaldetra.oneoneseven.ui.appmenu.AppMenuHandler;
import com.zaldetra.oneoneseven.ui.appmenu.AppMenuPropertiesDelegate;
import com.zaldetra.oneoneseven.ui.appmenu.base.ApiCompatibilityUtils;
import com.zaldetra.oneoneseven.ui.widget.ParallaxScrimageView;
import com.zaldetra.oneoneseven.ui.widget.TintedImageButton;
import com.zaldetra.oneoneseven.util.ColorUtils;
import com.zaldetra.oneoneseven.util.FileUtils;
import com.zaldetra.oneoneseven.util.NetworkUtils;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;
import com.zaldetra.oneoneseven.util.Utils;

import java.util.ArrayList;

public class ComicDetailActivity extends BaseActivity {
    /**
     * Key for the Parcelable Comic read in onCreate; it must be present, because initTitleBar and
     * initChapter dereference the comic straight away.
     */
    public final static String EXTRA_COMIC = "extra_comic";
    /**
     * Key for the accent colour; it falls back to Color.WHITE and drives the scrim, the
     * placeholder and the light or dark choice for the title and menu tint.
     */
    public final static String EXTRA_COLOR = "extra_color";

    /**
     * onRequestPermissionsResult compares against this code; results with any other code go to the
     * superclass.
     */
    private final static int REQUEST_STORAGE = 0;

    /**
     * Positions 0 and 1 are header views, so the chapter at list position p is adapter index p -
     * 2.
     */
    private ListView chapterList;
    private View contentRoot;
    /**
     * Spacer header whose height becomes flexibleSpaceImageHeight, so the chapter rows start below
     * the expanded cover.
     */
    private View paddingView;
    /**
     * Info header with count, names and description; it stays INVISIBLE until showDetail runs.
     */
    private View headerView;
    private ParallaxScrimageView coverImageView;

    private View titleBar;
    private TextView titleTextView;

    /**
     * Shared queue; shouldShowMenu and the pause and continue actions query it by this comic's id.
     */
    private DownloadQueue downloadQueue;

    private MaterialMenuDrawable materialMenuDrawable;
    private ImageButton iBtnBack;
    /**
     * Solid mainColor drawable, created in a runnable posted from initCover and passed to Glide as
     * the placeholder in showDetail.
     */
    private ColorDrawable placeHolder;

    /**
     * Pixel height of the expanded cover area, read from a dimension resource.
     */
    private int flexibleSpaceImageHeight;
    /**
     * Collapsed header height of 56 dp in pixels, before any status bar offset is added.
     */
    private int minHeaderHeight;
    private int mainColor;

    private TintedImageButton mMenuButton;
    private ImageView mMenuBadge;
    private FrameLayout mMenuButtonWrapper;
    private AppMenuButtonHelper mAppMenuButtonHelper;
    private AppMenuPropertiesDelegate mAppMenuPropertiesDelegate;
    private AppMenuHandler mAppMenuHandler;

    /**
     * Null until a stored download or a ComicManager result arrives; the delete entry is shown
     * only once it is set and has downloaded pictures.
     */
    private ComicDetail comicDetail;
    private ComicManager comicManager;
    private DownloadManager downloadManager;

    private Comic comic;

    private ComicChangedReceiver comicChangeReceiver;
    private DownloadReceiver downloadReceiver;

    private ChapterAdapter adapter;

    /**
     * Preference value last given to the adapter; onResume compares it with the stored one.
     */
    private boolean showChapterSerialNumber;

    /**
     * Packs the comic and colour under EXTRA_COMIC and EXTRA_COLOR and starts this screen from the
     * given activity.
     */
    public static void startActivityWithComic(Activity activity, View startingView, Comic comic, int mainColor) {
        Intent intent = new Intent(activity, ComicDetailActivity.class);
        intent.putExtra(EXTRA_COMIC, comic);
        intent.putExtra(EXTRA_COLOR, mainColor);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before initChapter, because the adapter is constructed with this flag.
        showChapterSerialNumber = SharedPreferencesUtils.getShowSerialNumber(this);
        comic = getIntent().getParcelableExtra(EXTRA_COMIC);
        mainColor = getIntent().getIntExtra(EXTRA_COLOR, Color.WHITE);

        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_comic_info);

        downloadQueue = DownloadQueue.getInstance();

        mMenuButton = findViewById(R.id.menu_button);
        mMenuBadge = findViewById(R.id.menu_badge);
        mMenuButtonWrapper = findViewById(R.id.menu_button_wrapper);

        contentRoot = findViewById(R.id.activity_comic_root);
        titleBar = findViewById(R.id.title_bar);
        iBtnBack = findViewById(R.id.ibtn_navigation);
        chapterList = findViewById(R.id.list_comic_chapter);
        coverImageView = findViewById(R.id.iv_cover);
        titleTextView = findViewById(R.id.tv_title);

        flexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        minHeaderHeight = Utils.dpToPx(this, 56);

        Utils.setWindowTranslucent(contentRoot);

        // initChapter runs last because it ends by starting the detail load, which needs the title
        // bar, the cover and the adapter already in place.
        initTitleBar();
        initCover();
        initChapter();


        // From Lollipop on, real insets are used: the title bar moves down by the top inset, the
        // list is padded by the bottom inset, and the cover's minimum height is the collapsed
        // height plus the status bar, so the pinned cover still sits behind the title bar.
        if (Utils.hasLollipop()) {
            contentRoot.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
                    params.topMargin = insets.getSystemWindowInsetTop();
                    titleBar.setLayoutParams(params);
                    chapterList.setPadding(0,0,0,insets.getSystemWindowInsetBottom());
                    coverImageView.setMinimumHeight(minHeaderHeight + insets.getSystemWindowInsetTop());
                    return insets.consumeStableInsets();
                }
            });
        } else if (Utils.hasKitkat()) {
            // On KitKat a fixed 24 dp top offset is used for both the cover's minimum height and
            // the title bar margin, with no bottom padding.
            coverImageView.setMinimumHeight(minHeaderHeight + Utils.dpToPx(this, 24));

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = Utils.dpToPx(this, 24);
            titleBar.setLayoutParams(params);
            chapterList.setPadding(0,0,0,0);
        } else {
            // Below KitKat there is no top offset, so the collapsed cover is just minHeaderHeight.
            coverImageView.setMinimumHeight(minHeaderHeight);
        }



        // On a comic-changed broadcast the chapter list is rebuilt from the downloaded copy; if
        // DownloadManager has no copy for this comic, the list stays as it is.
        comicChangeReceiver = new ComicChangedReceiver(new ComicChangedReceiver.ChangeListener() {
            @Override
            public void onComicChanged() {
                DownloadManager downloadManager = DownloadManager.getInstance(getApplicationContext());
                ComicDetail downloadComic = downloadManager.getDownloadComic(comic.comic_id);
                if (downloadComic!=null) adapter.updateList(downloadComic.chapter_list,false,false);
            }
        });
        // The sender must broadcast exactly this action string, or the receiver never fires.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaldetra.COMIC_CHANGED_RECEIVER");
        registerReceiver(comicChangeReceiver,filter);

        // Progress broadcasts are routed to the listener from getDownloadListener, which reloads
        // the list when a chapter of this comic finishes.
        downloadReceiver = new DownloadReceiver();
        downloadReceiver.setProgressListener(getDownloadListener());
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("com.example.communication.RECEIVER");
        registerReceiver(downloadReceiver,downloadFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean showSerialNumber = SharedPreferencesUtils.getShowSerialNumber(this);
        // The XOR is true only when the stored preference differs from the value in use, for
        // example after a change in PreferenceActivity, so the adapter is touched only on a real
        // change.
        if (showChapterSerialNumber^showSerialNumber&&adapter!=null) {
            showChapterSerialNumber = showSerialNumber;
            adapter.setShowSerialNumber(showChapterSerialNumber);
        }
    }

    /**
     * Chooses contrasting colours: a dark mainColor gives light title text and a white menu tint,
     * and a light one gives dark text and a black tint.
     */
    private void initTitleBar() {
        boolean isDark = ColorUtils.isDark(mainColor);
        int color = isDark ? getResources().getColor(R.color.text_primary_light)
                            : getResources().getColor(R.color.text_primary_dark);
        titleTextView.setTextColor(color);

        materialMenuDrawable = new MaterialMenuDrawable(this, color, MaterialMenuDrawable.Stroke.THIN, 300);
        materialMenuDrawable.setIconState(MaterialMenuDrawable.IconState.ARROW);
        iBtnBack.setImageDrawable(materialMenuDrawable);
        iBtnBack.setOnClickListener(onBackClick);
        // The title text is set now but hidden; the scroll listener reveals it once the info
        // header scrolls under the bar.
        titleTextView.setText(comic.name);
        titleTextView.setVisibility(View.GONE);

        final Drawable drawable = ApiCompatibilityUtils.getDrawable(getResources(), R.drawable.btn_menu);
        mMenuButton.setVisibility(View.VISIBLE);
        mMenuButton.setImageDrawable(drawable);

        int colorId = isDark ? android.R.color.white : android.R.color.black;
        mMenuButton.setTint(ApiCompatibilityUtils.getColorStateList(getResources(), colorId));
        mAppMenuPropertiesDelegate = new AppMenuPropertiesDelegate(this);
        mAppMenuHandler = new AppMenuHandler(this, mAppMenuPropertiesDelegate, R.menu.main_menu);
        mAppMenuButtonHelper = new AppMenuButtonHelper(mAppMenuHandler);
        // Raw touch events go to AppMenuButtonHelper, which drives the menu that AppMenuHandler
        // builds from R.menu.main_menu.
        mMenuButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mAppMenuButtonHelper.onTouch(v, event);
            }
        });

    }

    private void initCover() {
        // The scrim uses the accent colour, so the cover tints toward it as it collapses.
        coverImageView.setScrimColor(mainColor);

        // Posted so it runs after the current setup pass, and applied only while the cover has no
        // drawable, so a cover that has already loaded is not replaced.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                placeHolder = new ColorDrawable(mainColor);
                if (coverImageView.getDrawable()==null) coverImageView.setImageDrawable(placeHolder);
            }
        });
    }

    private void initChapter() {
        // After inflation with no parent the layout params are not usable yet, so the height is
        // set in a runnable that runs once the view is attached to the list.
        paddingView = LayoutInflater.from(this).inflate(R.layout.item_chapter_top_padding,null);
        paddingView.post(new Runnable() {
            @Override
            public void run() {
                paddingView.getLayoutParams().height = flexibleSpaceImageHeight;
            }
        });
        chapterList.addHeaderView(paddingView);

        headerView = LayoutInflater.from(this).inflate(R.layout.item_chapter_header,null);
        TextView chapterCount = headerView.findViewById(R.id.tv_chapter_list_haeder_count);
        TextView comicNickName = headerView.findViewById(R.id.tv_chapter_list_header_name);
        TextView comicAuthor = headerView.findViewById(R.id.tv_chapter_list_header_author);
        final ExpandableTextView tvDescription = headerView.findViewById(R.id.tv_comic_description);

        // Appending an empty string makes this a CharSequence, so setText does not take the number
        // as a resource id.
        chapterCount.setText(comic.chapter_num + "");
        comicNickName.setText(comic.name + " / " + comic.nickname);
        tvDescription.setText(comic.description);
        chapterList.addHeaderView(headerView);
        // Hidden until showDetail has data to show, so an empty header does not appear.
        headerView.setVisibility(View.INVISIBLE);

        adapter = new ChapterAdapter(this,showChapterSerialNumber,false,-2);
        chapterList.setAdapter(adapter);

        chapterList.setOnScrollListener(scrollListener);

        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the spacer, so clicks on it are ignored.
                if (position==0) {
                    return;
                }

                // Position 1 is the info header; a tap toggles the expandable description.
                if (position==1) {
                    if (tvDescription.hasExpanded()) {
                        tvDescription.collapse();
                    } else {
                        tvDescription.expand();
                    }
                } else {

                    // Any other position opens the reader; for example, position 2 is adapter
                    // index 0, the first chapter, and the comic id is passed as a string.
                    Intent intent = new Intent(ComicDetailActivity.this, ComicBrowserActivity.class);
                    intent.putExtra(ComicBrowserActivity.EXTRA_COMIC_ID, comic.comic_id + "");
                    intent.putExtra(ComicBrowserActivity.EXTRA_CHAPTER_ID, adapter.getChapter(position - 2).chapter_id);
                    startActivity(intent);
                }
            }
        });

        // When permission is needed, loading waits for onRequestPermissionsResult; otherwise it
        // starts now with storage reads allowed.
        if (Utils.checkNeedsStoragePermission(this)) {
            Utils.requestStoragePermission(this);
        } else {
            loadDetail(true);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_STORAGE) {
            // Only a single granted result counts as granted; anything else loads without storage
            // and hides the menu button wrapper, which removes the download actions.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadDetail(true);
            } else {
                loadDetail(false);
                mMenuButtonWrapper.setVisibility(View.GONE);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    /**
     * With storage allowed, a downloaded copy is shown at once through showDetail(true); the
     * ComicManager then loads either the full detail or only a network refresh of the copy that is
     * already there.
     */
    private void loadDetail(boolean canReadStorage) {
        if (canReadStorage) {
            downloadManager = DownloadManager.getInstance(getApplicationContext());
            if (downloadManager.hasLoadedDownloads()) {
                ComicDetail downloadComic = downloadManager.getDownloadComic(comic.comic_id);
                if (downloadComic!=null) {
                    comicDetail = downloadComic;
                    showDetail(true);
                }
            }
        }

        // The callbacks below run for both stored and network results and decide whether to reload
        // only the cover or the whole view.
        comicManager = new ComicManager(this) {
            @Override
            public void onLoadedComicDetail(ComicDetail comicDetail, boolean isFromNet) {
                if (ComicDetailActivity.this.comicDetail!=null) {
                    // keep the download counters of the locally stored detail
                    int downloadPicNum = ComicDetailActivity.this.comicDetail.comic.downloadPicNum;
                    int downloadedPicNum = ComicDetailActivity.this.comicDetail.comic.downloadedPicNum;
                    ComicDetailActivity.this.comicDetail = comicDetail;
                    ComicDetailActivity.this.comicDetail.comic.downloadPicNum = downloadPicNum;
                    ComicDetailActivity.this.comicDetail.comic.downloadedPicNum = downloadedPicNum;
                } else {
                    ComicDetailActivity.this.comicDetail = comicDetail;
                }
                // For a network result with the same chapter count as the list, only the cover is
                // reloaded. The current drawable is the placeholder, so the image does not flash.
                // Otherwise a stored copy is shown with the cover cache file, and a network result
                // with a remote URL.
                if (isFromNet&&adapter.getChapters().size()==comicDetail.chapter_list.size()) {
                    boolean isLoadHdOnMobileNet = SharedPreferencesUtils.getMobileNetworkLoadHdCover(ComicDetailActivity.this);
                    boolean isWifiConnected = NetworkUtils.isWifiConnect(ComicDetailActivity.this);
                    String url = isWifiConnected ? comicDetail.comic.ori : comicDetail.comic.cover;
                    // This reduces to Wi-Fi or the HD preference: on Wi-Fi, ori; on mobile data,
                    // ori if the preference is on, otherwise cover.
                    if (isWifiConnected||(isLoadHdOnMobileNet&&!isWifiConnected))
                        url = comicDetail.comic.ori;
                    Glide.with(getApplicationContext())
                            .load(url)
                            .placeholder(coverImageView.getDrawable())
                            .centerCrop()
                            .into(coverImageView);

                } else {
                    showDetail(!isFromNet);
                }
            }

            @Override
            public void onLoadFailure(String msg) {

            }
        };

        // With nothing shown yet, a full load is requested, passing the storage flag; otherwise
        // only a network refresh is requested, passing the detail already held.
        if (comicDetail==null) {
            comicManager.loadDetail(comic.comic_id+"",canReadStorage,true);
        } else {
            comicManager.loadDetailFromNet(comic.comic_id+"",comicDetail);
        }
    }

    /**
     * Makes the header visible, loads the cover from the cache file or from a URL, and replaces
     * the chapter list from comicDetail.
     */
    private void showDetail(boolean isCache) {
        headerView.setVisibility(View.VISIBLE);

        if (isCache) {
            // The cached cover file skips Glide's memory and disk caches, so the file on disk is
            // decoded each time rather than an earlier cached bitmap.
            Glide.with(getApplicationContext())
                    .load(FileUtils.getComicCoverCacheFile(comic.comic_id+""))
                    .placeholder(placeHolder)
                    .centerCrop()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(coverImageView);
        } else {
            boolean isLoadHdOnMobileNet = SharedPreferencesUtils.getMobileNetworkLoadHdCover(this);
            boolean isWifiConnected = NetworkUtils.isWifiConnect(this);
            // Same URL rule as in onLoadedComicDetail: Wi-Fi or the HD preference selects ori,
            // otherwise cover.
            String url = isWifiConnected ? comicDetail.comic.ori : comicDetail.comic.cover;
            if (isWifiConnected||(isLoadHdOnMobileNet&&!isWifiConnected))
                url = comicDetail.comic.ori;
            Glide.with(getApplicationContext())
                    .load(url)
                    .placeholder(placeHolder)
                    .centerCrop()
                    .into(coverImageView);
        }

        adapter.updateList(comicDetail.chapter_list, false,false);
    }

    private void startIntroAnimation() {

    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // While flinging the cover pins immediately; any other scroll state turns immediate
            // pinning off.
            coverImageView.setImmediatePin(scrollState== AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The parallax offset is updated only while the spacer row is first; its top becomes
            // negative as it scrolls, so after 100 px of scrolling setOffset gets -100.
            if (chapterList.getMaxScrollAmount()>0&&firstVisibleItem==0) {
                if (chapterList.getChildAt(0)!=null) {
                    int scrollY = chapterList.getChildAt(0).getTop();
                    coverImageView.setOffset(scrollY);
                }
            }
            // Once the first visible position is past 1, both header rows are off screen, so the
            // title must be showing.
            if (titleTextView.getVisibility()!=View.VISIBLE&&firstVisibleItem>1) {
                showTitleView();
            }

            // getChildAt counts visible children, so child 1 is the info header only while the
            // spacer is the first visible row; the null check skips rows without the name view.
            if (chapterList.getMaxScrollAmount()>0) {
                if (chapterList.getChildAt(1)!=null) {
                    View chapterTitle = chapterList.getChildAt(1).findViewById(R.id.tv_chapter_list_header_name);
                    if (chapterTitle!=null) {
                        int[] titleLocation = new int[2];
                        chapterTitle.getLocationOnScreen(titleLocation);
                        int[] titleBarLocation = new int[2];
                        titleBar.getLocationOnScreen(titleBarLocation);
                        // Compares screen bottoms: with the bar at y 72 and height 168 (bottom
                        // 240), a name at y 200 with height 40 reaches 240 and shows the title,
                        // while one level lower hides it.
                        if (titleLocation[1] + chapterTitle.getHeight() <= titleBarLocation[1] + titleBar.getHeight()) {
                            if (titleTextView.getVisibility() == View.GONE) {
                                showTitleView();
                            }
                        } else if (titleTextView.getVisibility() != View.GONE) {
                            hideTitleView();
                        }
                    }
                }
            }
        }
    };

    private void showTitleView() {
        titleTextView.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 so each fade starts from transparent; clearing the listener stops an
        // earlier hide listener from setting GONE when this fade ends.
        titleTextView.setAlpha(0f);
        titleTextView.animate()
                .alpha(1f)
                .setDuration(400)
                .setListener(null)
                .start();
    }

    /**
     * Visibility stays VISIBLE during the fade and becomes GONE only in onAnimationEnd, so the
     * scroll check can call this again while it is still running.
     */
    private void hideTitleView() {
        titleTextView.animate()
                .alpha(0f)
                .setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        titleTextView.setVisibility(View.GONE);
                    }
                })
                .start();
    }


    private View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


    /**
     * Returns a new listener on each call; only onProgress acts, and the other callbacks ignore
     * their events.
     */
    public DownloadReceiver.DownloadListener getDownloadListener() {
        return new DownloadReceiver.DownloadListener() {
            @Override
            public void onStart(int comicId) {

            }

            @Override
            public void onPaused(int comicId) {

            }

            @Override
            public void onProgress(float progress, int comicId,String chapterId,boolean chapterFinished) {
                // The list is only reloaded for broadcasts about this comic that finish a chapter.
                if (comic.comic_id==comicId&&chapterFinished) {
                    DownloadManager downloadManager = DownloadManager.getInstance(getApplicationContext());
                    ComicDetail downloadComic = downloadManager.getDownloadComic(comic.comic_id);
                    if (downloadComic!=null) adapter.updateList(downloadComic.chapter_list,false,false);
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onDownloadedChaptersInfo(int comicId) {

            }

            @Override
            public void onError(int comicId) {

            }
        };
    }

    /**
     * Preferences and download are always shown; pause only for a queued task that is running,
     * continue only for a queued task that is paused, delete only for a loaded detail with
     * downloaded pictures; any other id is hidden.
     */
    @Override
    public boolean shouldShowMenu(int itemId) {
        boolean show = false;
        switch (itemId) {
            case R.id.preferences_menu_id:
            case R.id.download_menu_id:
                show = true;
                break;
            case R.id.pause_download_menu_id:
                show = downloadQueue.isInQueue(comic.comic_id)&&!downloadQueue.isPaused(comic.comic_id);

                break;
            case R.id.continue_download_menu_id:
                show = downloadQueue.isInQueue(comic.comic_id)&&downloadQueue.isPaused(comic.comic_id);
                break;
            case R.id.delete_download_menu_id:
                show = comicDetail!=null&&comicDetail.comic.downloadedPicNum>0;
                break;

        }
        return show;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected void onDestroy() {
        // Both receivers registered in onCreate are unregistered here, and Glide's memory cache is
        // cleared as the screen closes.
        super.onDestroy();
        unregisterReceiver(comicChangeReceiver);
        unregisterReceiver(downloadReceiver);
        Glide.get(this).clearMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item is consumed, since the method returns true whatever the id.
        switch (item.getItemId()) {
            case R.id.download_menu_id:
                if (comicDetail!=null) {
                    Intent intent = new Intent(this, ChooserActivity.class);
                    // The chooser opens for downloading here and for deleting below. In both,
                    // the adapter's chapter list must really be an ArrayList, or the cast throws
                    // ClassCastException.
                    intent.putExtra(ChooserActivity.EXTRA_MODE,ChooserActivity.MODE_CHOOSE_TO_DOWNLOAD);
                    intent.putExtra(ChooserActivity.EXTRA_COMIC_NAME,comicDetail.comic.name);
                    intent.putExtra(ChooserActivity.EXTRA_COMIC_ID,comicDetail.comic.comic_id);
                    intent.putParcelableArrayListExtra(ChooserActivity.EXTRA_CHAPTERS, (ArrayList<? extends Parcelable>) adapter.getChapters());
                    startActivity(intent);
                }
                break;
            case R.id.pause_download_menu_id:
                // Pause only flags the task in the queue, while continue also starts
                // DownloadService so that the queue runs again.
                downloadQueue.pauseTask(comic.comic_id);
                break;
            case R.id.continue_download_menu_id:
                downloadQueue.continueTask(comic.comic_id);
                startService(new Intent(this, DownloadService.class));
                break;
            case R.id.preferences_menu_id:
                startActivity(new Intent(this, PreferenceActivity.class));
                break;
            case R.id.delete_download_menu_id:
                // Unlike the download branch there is no null check; this entry is reachable
                // because shouldShowMenu shows it only when comicDetail is set.
                Intent intent = new Intent(this, ChooserActivity.class);
                intent.putExtra(ChooserActivity.EXTRA_MODE,ChooserActivity.MODE_CHOOSE_TO_DELETE);
                intent.putExtra(ChooserActivity.EXTRA_COMIC_NAME,comicDetail.comic.name);
                intent.putExtra(ChooserActivity.EXTRA_COMIC_ID,comicDetail.comic.comic_id);
                intent.putParcelableArrayListExtra(ChooserActivity.EXTRA_CHAPTERS, (ArrayList<? extends Parcelable>) adapter.getChapters());
                startActivity(intent);
                break;

        }



        return true;
    }
}
