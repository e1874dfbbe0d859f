/*
 * Pages through comic images one per screen in a ViewPager, each in a zoomable gesture image view.
 * Holders are created per recycled page with zoom capped and pager scrolling connected, and a
 * confirmed single tap sends the reader back to the list. Binding shows the 1-based page number
 * and loads the image with Glide from a downloaded file or remote location; when the drawable is
 * set, the page is marked loaded and the number hidden. update swaps in a whole new list and
 * refreshes.
 */
package com.zaldetra.oneoneseven.ui.adapter;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.commons.RecyclePagerAdapter;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.data.bean.ComicPic;
import com.zaldetra.oneoneseven.ui.activity.ComicBrowserActivity;
import com.zaldetra.oneoneseven.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class ComicPicPagerAdapter extends RecyclePagerAdapter<ComicPicPagerAdapter.ViewHolder> {

    /**
     * Used both to hand gesture scrolling over to paging and as the context for Glide loads.
     */
    private final ViewPager mViewPager;
    private List<ComicPic> pics = new ArrayList<>();
    private ComicBrowserActivity activity;

    public ComicPicPagerAdapter(ComicBrowserActivity activity, ViewPager viewPager) {
        this.activity = activity;
        mViewPager = viewPager;
    }

    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup container) {
        ViewHolder holder = new ViewHolder(container);
        // Connecting view pager with image view
        holder.image.getController().enableScrollInViewPager(mViewPager);
        // Pinch zoom stops at three times the base zoom.
        holder.image.getController().getSettings().setMaxZoom(3f);
        // Only the confirmed single tap acts, calling backList; the other callbacks do nothing. A
        // confirmed tap fires only once a double tap is ruled out, so double taps do not leave the
        // pager.
        holder.image.getController().setOnGesturesListener(new GestureController.OnGestureListener() {
            @Override
            public void onDown(MotionEvent event) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                activity.backList();
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return false;
            }

            @Override
            public void onUpOrCancel(MotionEvent event) {

            }

            @Override
            public void onLongPress(MotionEvent event) {

            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The position indexes straight into pics, the same list that getCount sizes the pager
        // from.
        final ComicPic pic = pics.get(position);
        holder.tvPos.setText("" + (position + 1));
        if (pic.hasLoaded) {
            holder.tvPos.setVisibility(View.GONE);
        } else {
            holder.tvPos.setVisibility(View.VISIBLE);
        }
        // Same source choice as in the list view, with the page decoded at its own size;
        // dontAnimate shows the image without a fade.
        Glide.with(mViewPager.getContext())
                .load(pic.hasDownloaded ? FileUtils.getDownloadedPicFile(pic.comicId + "", pic.chapterId + "", position) : pic.location)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(pic.width, pic.height)
                .dontAnimate()
                .dontTransform()
                .into(new GlideDrawableImageViewTarget(holder.image) {
                    @Override
                    public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> anim) {
                        super.onResourceReady(drawable, anim);
                    }

                    @Override
                    public void setResource(GlideDrawable resource) {
                        super.setResource(resource);
                        // Recording the load keeps the number hidden when this page is bound
                        // again.
                        pic.hasLoaded = true;
                        holder.tvPos.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Keeps the given list by reference and refreshes every page.
     */
    public void update(List<ComicPic> pics) {
        this.pics = pics;
        notifyDataSetChanged();
    }

    /**
     * The holder must come from this adapter, since it is cast to this ViewHolder.
     */
    public static GestureImageView getImage(RecyclePagerAdapter.ViewHolder holder) {
        return ((ViewHolder) holder).image;
    }

    public static class ViewHolder extends RecyclePagerAdapter.ViewHolder {
        public final GestureImageView image;
        public final TextView tvPos;

        public ViewHolder(ViewGroup container) {
            super(LayoutInflater.from(container.getContext()).inflate(R.layout.item_pic_in_viewpager,
                    container, false));

            image = (GestureImageView) itemView.findViewById(R.id.iv_pic_in_viewpager);
            tvPos = (TextView) itemView.findViewById(R.id.tv_pos_in_viewpager);
        }
    }

}
