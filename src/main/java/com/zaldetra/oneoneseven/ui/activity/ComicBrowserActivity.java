/*
 * Shows a chapter's pictures in a scrolling list and animates a tapped picture into a full-screen
 * pager. onCreate reads the comic and chapter ids from the intent, wires the list and pager
 * adapters, starts the chapter load and shows the loading stub. The loader's callbacks then fill
 * both adapters or show the empty stub. Two trackers map a picture position to its image view in
 * the list or the pager, so the transition animator can move between them, and its position
 * updates fade a black background behind the pager.
 */
package com.zaldetra.oneoneseven.ui.activity;

import adrt.ADRTLogCatReader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.animation.ViewPositionAnimator;
import com.alexvasilkov.gestures.transition.SimpleViewsTracker;
import com.alexvasilkov.gestures.transition.ViewsTransitionAnimator;
import com.alexvasilkov.gestures.transition.ViewsTransitionBuilder;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.data.ChapterManager;
import com.zaldetra.oneoneseven.data.bean.ComicPic;
import com.zaldetra.oneoneseven.ui.adapter.ComicPicAdapter;
import com.zaldetra.oneoneseven.ui.adapter.ComicPicPagerAdapter;
import com.zaldetra.oneoneseven.ui.drawable.BorderCropDrawable;
import com.zaldetra.oneoneseven.util.NetworkUtils;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;

import java.util.List;

public class ComicBrowserActivity extends BaseActivity implements ComicPicAdapter.OnPicClickListener,
        ViewPositionAnimator.PositionUpdateListener {

    /**
     * Intent extra keys read in onCreate; a missing extra leaves comicId or chapterId null, and
     * that null is passed on to loadChapterPics.
     */
    public static final String EXTRA_COMIC_ID = "extra_comic_id";
    public static final String EXTRA_CHAPTER_ID = "extra_chapter_id";
    public String comicId;
    public String chapterId;
    private ListView listPics;
    private ComicPicAdapter adapter;
    private ViewStub viewStubLoading;
    private ViewStub viewStubEmpty;
    private ViewPager viewPager;
    private View backgroundView; // view that we will animate alpha for
    private ComicPicPagerAdapter pagerAdapter;
    private ChapterManager chapterManager;
    /**
     * Transition between list and pager, keyed by picture position; it is built at the end of
     * onCreate, and the click and back handlers call it without a null check.
     */
    private ViewsTransitionAnimator<Integer> mAnimator;

    /**
     * The trackers only read listPics and pagerAdapter when the animator asks for a view, so
     * creating them before onCreate runs is fine.
     */
    private final SimpleViewsTracker mPagerTracker = new PagerViewsTracker();
    private final SimpleViewsTracker mListTracker = new ListViewsTracker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic_browser);
        comicId = getIntent().getStringExtra(EXTRA_COMIC_ID);
        chapterId = getIntent().getStringExtra(EXTRA_CHAPTER_ID);
        listPics = (ListView) findViewById(R.id.rv_chapter_pic);
        viewStubLoading = (ViewStub) findViewById(R.id.viewstub_loading_chapter_pic);
        viewStubEmpty = (ViewStub) findViewById(R.id.viewstub_chapter_pic_empty);
        viewPager = (ViewPager) findViewById(R.id.transition_pager);
        backgroundView = findViewById(R.id.viewpager_background);
        // A solid black colour drawable is set here so onPositionUpdate can change its alpha; it
        // starts GONE because the pager is closed.
        backgroundView.setBackgroundColor(Color.BLACK);
        backgroundView.setVisibility(View.GONE);
        adapter = new ComicPicAdapter(this, this, this);
        listPics.setAdapter(adapter);
        chapterManager = new ChapterPicsLoader(this);
        chapterManager.loadChapterPics(comicId, chapterId);
        showLoading();
        pagerAdapter = new ComicPicPagerAdapter(this, viewPager);
        viewPager.setAdapter(pagerAdapter);
        // The list is the source and the pager is the target, and the Integer id given to enter is
        // the picture position that both trackers resolve.
        mAnimator = new ViewsTransitionBuilder<Integer>()
                .fromListView(listPics, mListTracker)
                .intoViewPager(viewPager, mPagerTracker)
                .build();
        mAnimator.addPositionUpdateListener(this);
    }


    @Override
    public void onPicClick(int pos, ImageView image) {
        // Only a closed or closing pager is opened, so a tap that arrives while the pager is
        // showing is ignored.
        if (mAnimator.isLeaving()) {
            mAnimator.enter(pos, true);
        }
    }

    @Override
    public void onPositionUpdate(float state, boolean isLeaving) {
        // state runs from 0 for the list to 1 for the full pager; for example, 0.5 gives an alpha
        // of (int) 127.5 = 127, and at 0 the background is GONE so it does not cover the list.
        backgroundView.setVisibility(state == 0f ? View.GONE : View.VISIBLE);
        backgroundView.getBackground().setAlpha((int) (255 * state));
    }

    private void showEmpty() {
        viewStubEmpty.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        viewStubLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        viewStubLoading.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldShowMenu(int itemId) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops Glide's in-memory image cache when the activity is destroyed.
        Glide.get(this).clearMemory();
    }

    /**
     * Inner loader subclass, so its callbacks can reach this activity's adapters and loading
     * stubs.
     */
    class ChapterPicsLoader extends ChapterManager {
        @Override
        public void onLoadedPics(List<ComicPic> pics) {
            hideLoading();
            // Both adapters get the same list, so list row n and pager page n show the same
            // picture, which the two trackers depend on.
            pagerAdapter.update(pics);
            adapter.updateList(pics);
            Context context = ComicBrowserActivity.this;
            // Stops at the first picture not yet downloaded. With the notify setting on, it shows
            // one toast naming wifi or mobile (none if no network) and breaks. With the setting
            // off, the loop runs to the end with no effect.
            for (ComicPic pic : pics) {
                if (!pic.hasDownloaded) {
                    if (SharedPreferencesUtils.getNotifyNetworkType(context)) {
                        if (NetworkUtils.isNetworkAvailable(context) && NetworkUtils.isWifiConnect(context)) {
                            Toast.makeText(context, context.getResources().getString(R.string.using_wifi_network), Toast.LENGTH_SHORT).show();
                        } else if (NetworkUtils.isNetworkAvailable(context) && !NetworkUtils.isWifiConnect(context)) {
                            Toast.makeText(context, context.getResources().getString(R.string.using_mobile_network), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void onLoadFailure(String msg) {
            // The empty view replaces the loading stub only when no pictures are shown; otherwise
            // the pictures already shown stay and the loading stub is not hidden.
            if (adapter.picsIsEmpty()) {
                hideLoading();
                showEmpty();
            }
        }

        ChapterPicsLoader(Activity host) {
            super(host);
        }
    }

    /**
     * Inflates the cling layout against the root without attaching it, fills its content area with
     * the guide layout, hooks the dismiss button, then adds it to the root.
     */
    public void showGuideCling() {
        ViewGroup holder = (ViewGroup) findViewById(R.id.view_comic_browser_root);
        View view = getLayoutInflater().inflate(R.layout.cling, holder, false);
        // Returning true consumes long presses on the overlay.
        view.setOnLongClickListener(new ClingLongClickListener());

        ViewGroup clingContent = (ViewGroup) view.findViewById(R.id.cling_content);
        getLayoutInflater().inflate(R.layout.cling_guide_content, clingContent);
        clingContent.findViewById(R.id.cling_dismiss_longpress_info).setOnClickListener(new ClingDismissListener());
        clingContent.setBackground(new BorderCropDrawable(getResources().getDrawable(R.drawable.cling_bg), true, true, true, false));

        holder.addView(view);
    }

    class ClingLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    }

    class ClingDismissListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismissCling();
        }
    }

    /**
     * Records the dismissal in the adapter and in preferences, then fades the view with id
     * longpress_cling over 300 ms.
     */
    void dismissCling() {
        adapter.setGuideClingDismissed(true);
        SharedPreferencesUtils.saveGuideClingDismissed(this, true);
        dismissCling(findViewById(R.id.longpress_cling), 300);
    }

    void dismissCling(final View cling, int duration) {
        // A duration of zero or less hides the view at once; otherwise alpha fades to 0 and the
        // end action sets GONE.
        if (duration <= 0) {
            cling.setVisibility(View.GONE);
        } else {
            cling.animate().alpha(0).setDuration(duration).withEndAction(new DismissClingRunnable(cling));
        }
    }

    class DismissClingRunnable implements Runnable {
        private final View cling;

        @Override
        public void run() {
            cling.setVisibility(View.GONE);
        }

        DismissClingRunnable(View cling) {
            this.cling = cling;
        }
    }

    public void backList() {
        if (!mAnimator.isLeaving()) {
            mAnimator.exit(true);
        }
    }

    @Override
    public void onBackPressed() {
        // While the pager is open, back animates it back to the list; only when it is already
        // leaving does back reach the default handling.
        if (!mAnimator.isLeaving()) {
            mAnimator.exit(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Zoom overlay: show fades the root in and grows the image from half size with an overshoot
     * over 300 ms, and hide reverses this over 200 ms and clears the drawable when it ends.
     */
    static class ImageZoomFragment extends Fragment {

        private static Fragment fragment = null;

        private boolean showing;
        private View rootView;
        private GestureImageView ivZoomable;

        public static Fragment getInstance() {
            // Created on the first call and shared by every later call through the static field.
            if (fragment == null) {
                synchronized (ImageZoomFragment.class) {
                    fragment = new ImageZoomFragment();
                }
            }

            return fragment;
        }

        public ImageZoomFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_image_zoom, container, false);
            ivZoomable = (GestureImageView) rootView.findViewById(R.id.iv_zoomable);
            rootView.setVisibility(View.INVISIBLE);
            ivZoomable.setOnClickListener(new ZoomClickListener());
            return rootView;
        }

        /**
         * Relies on onCreateView having set ivZoomable. It allows zoom up to 3x, fits the image by
         * its outside edges, places it at the given left edge and vertical offset, and marks it
         * showing at once.
         */
        public void setDrawable(Drawable drawable, int left, int top) {
            ivZoomable.setImageDrawable(drawable);
            ivZoomable.getController().getSettings().setZoomEnabled(true).setMaxZoom(3).setFitMethod(Settings.Fit.OUTSIDE);
            ivZoomable.setLeft(left);
            ivZoomable.setTranslationY(top);
            showing = true;
        }


        public void hide() {
            rootView.animate().alpha(0f).setDuration(200).setListener(new HideAnimatorListener());
            ivZoomable.animate().scaleX(.5f).scaleY(.5f).setDuration(200).setInterpolator(null);
        }

        public void show() {
            rootView.setVisibility(View.VISIBLE);
            // Resets alpha and scale so each show starts from transparent and half size, even
            // after an earlier hide left other values.
            rootView.setAlpha(0f);
            ivZoomable.setScaleX(.5f);
            ivZoomable.setScaleY(.5f);
            rootView.animate().alpha(1f).setDuration(300).setListener(new ShowAnimatorListener());
            ivZoomable.animate().scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator()).setDuration(300).start();
        }

        /**
         * Forwards touch events to the gesture controller so the caller can drive zoom and pan.
         */
        public void dispatchEvent(MotionEvent event) {
            ivZoomable.getController().onTouch(ivZoomable, event);
        }

        public boolean isShowing() {
            return showing;
        }

        class ZoomClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {

            }
        }

        class HideAnimatorListener extends AnimatorListenerAdapter {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Showing turns false only after the fade-out ends, and the drawable is released
                // then.
                showing = false;
                ivZoomable.setImageDrawable(null);
            }
        }

        class ShowAnimatorListener extends AnimatorListenerAdapter {
            @Override
            public void onAnimationEnd(Animator animation) {
                showing = true;
            }
        }

    }

    class PagerViewsTracker extends SimpleViewsTracker {
        @Override
        public View getViewForPosition(int position) {
            // A null return, when the page has no view holder yet, tells the animator that no view
            // exists for that position.
            ComicPicPagerAdapter.ViewHolder holder = pagerAdapter.getViewHolder(position);
            return holder == null ? null : holder.image;
        }
    }

    class ListViewsTracker extends SimpleViewsTracker {
        @Override
        public View getViewForPosition(int pos) {
            int first = listPics.getFirstVisiblePosition();
            int last = listPics.getLastVisiblePosition();
            // Only visible rows have child views, indexed from the first visible one; for example,
            // with first = 4 and last = 9, pos 6 maps to child 2, while pos 3 or 10 returns null.
            return pos < first || pos > last ? null :
                    ComicPicAdapter.getImage(listPics.getChildAt(pos - first));
        }
    }
}
