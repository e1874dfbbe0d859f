/*
 * Feeds a scrolling list with comic page images: each row shows one page scaled to the window
 * width, with its 1-based number visible until the image arrives. getView binds a recycled holder,
 * stores the row position on the image view, sizes the row and starts a Glide load; once the
 * drawable is set, the page is marked loaded and the number hidden. Taps go through a two-slot
 * timestamp buffer: two taps within 500 ms report the page to the listener, and any other tap
 * toggles full screen. Long presses report the page directly, and updateList adopts a list only
 * while none is held.
 */
package com.zaldetra.oneoneseven.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.data.bean.ComicPic;
import com.zaldetra.oneoneseven.ui.activity.ComicBrowserActivity;
import com.zaldetra.oneoneseven.util.FileUtils;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;
import com.zaldetra.oneoneseven.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ComicPicAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    private LayoutInflater inflater;
    private OnPicClickListener onPicClickListener;

    /**
     * Read from preferences at construction and kept current through setGuideClingDismissed, so
     * the first page stops triggering the guide once it is dismissed.
     */
    private boolean guideClingDismissed;

    /**
     * Uptimes of the last two taps, oldest first; onClick shifts and compares them to detect a
     * double tap.
     */
    long[] mHits = new long[2];

    private List<ComicPic> pics = new ArrayList<>();
    private Activity activity;
    private Context context;
    /**
     * Full-screen state last requested by this adapter, flipped on each tap that is not part of a
     * double tap.
     */
    private boolean hasFullScreen;

    public ComicPicAdapter(Context context,Activity activity,  OnPicClickListener onPicClickListener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
        this.onPicClickListener = onPicClickListener;
        this.guideClingDismissed = SharedPreferencesUtils.getGuideClingDismissed(activity);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ComicPicViewHolder holder;
        if (convertView == null) {
            holder = new ComicPicViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_comic_pic, parent, false);
            holder.ivComicPic = (ImageView) convertView.findViewById(R.id.iv_comic_pic);
            holder.tvPicPosition= (TextView) convertView.findViewById(R.id.tv_comic_pic_position);
            // The holder is stored under a keyed tag so getImage can find it from a row view, and
            // it does not clash with the position tag on the image view.
            convertView.setTag(R.id.tag_holder, holder);
            // Listeners are attached once per inflated row; the adapter tells rows apart only
            // through the position tag set on each bind.
            holder.ivComicPic.setOnClickListener(this);
            holder.ivComicPic.setOnLongClickListener(this);
        } else {
            holder = (ComicPicViewHolder) convertView.getTag(R.id.tag_holder);
        }
        // Re-set on every bind because a recycled row may now show a different page.
        holder.ivComicPic.setTag(R.id.tag_position, position);
        holder.tvPicPosition.setText(""+(position+1));
        final ComicPic pic = pics.get(position);
        if (pic.hasLoaded) {
            holder.tvPicPosition.setVisibility(View.GONE);
        } else {
            holder.tvPicPosition.setVisibility(View.VISIBLE);
        }
        // Setting the height before loading keeps the row at the page's aspect ratio even while it
        // is still empty.
        holder.ivComicPic.getLayoutParams().height = getImageViewHeight(activity, pic.width, pic.height);
        // Downloaded pages load from a local file found by comic, chapter and position, and other
        // pages load from pic.location; disk caching is off and the page is decoded at its own
        // width and height.
        Glide.with(context)
                .load(pic.hasDownloaded ? FileUtils.getDownloadedPicFile(pic.comicId + "", pic.chapterId + "", position) : pic.location)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(pic.width, pic.height)
                .dontTransform()
                .into(new GlideDrawableImageViewTarget(holder.ivComicPic) {
                    @Override
                    public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> anim) {
                        super.onResourceReady(drawable, anim);
                    }

                    @Override
                    public void setResource(GlideDrawable resource) {
                        super.setResource(resource);
                        // The guide appears when the first page is drawn, unless it was dismissed;
                        // this casts the activity, so this path needs a ComicBrowserActivity.
                        if (position == 0 && !guideClingDismissed) {
                            ((ComicBrowserActivity) activity).showGuideCling();
                        }
                        // Recording the load keeps the number hidden when this row is bound again.
                        pic.hasLoaded = true;
                        holder.tvPicPosition.setVisibility(View.GONE);
                    }
                });
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Shift the older stamp left and append now. For example, taps at 1000 and 1300 ms leave
        // [1000, 1300], and 1000 >= 1300 - 500 counts as a double tap.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();

        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            // A page is reported only if its image view already holds a drawable.
            if (onPicClickListener != null && ((ImageView) v).getDrawable() != null) {
                int position = (Integer) v.getTag(R.id.tag_position);
                onPicClickListener.onPicClick(position,(ImageView) v);
            }
            // Clearing the stamps stops a third quick tap from pairing with the second.
            mHits = new long[2];
        } else {
            Utils.setFullScreen(activity, activity.getWindow().getDecorView(), !hasFullScreen);
            hasFullScreen = !hasFullScreen;
        }

    }

    @Override
    public boolean onLongClick(View v) {
        // Same report as a double tap; returning true consumes the press so no click follows.
        if (onPicClickListener != null && ((ImageView) v).getDrawable() != null) {
            int position = (Integer) v.getTag(R.id.tag_position);
            onPicClickListener.onPicClick(position,(ImageView) v);
        }
        return true;
    }


    /**
     * Returns null for a view that carries no holder tag.
     */
    public static ImageView getImage(View view) {
        ComicPicViewHolder holder = (ComicPicViewHolder) view.getTag(R.id.tag_holder);
        return holder == null ? null:holder.ivComicPic;
    }

    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public Object getItem(int position) {
        return pics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setGuideClingDismissed(boolean guideClingDismissed){
        this.guideClingDismissed = guideClingDismissed;
    }

    /**
     * The given list is kept by reference only while the adapter holds none; later calls just
     * refresh, so they show changes made to that same list object.
     */
    public void updateList(List<ComicPic> list){
        if(pics.size() == 0){
            this.pics = list;
        }
        notifyDataSetChanged();
    }

    public boolean picsIsEmpty(){
       return pics.size()==0;
    }

    public static class ComicPicViewHolder {
        public ImageView ivComicPic;
        public TextView tvPicPosition;
    }

    public interface OnPicClickListener {
        void onPicClick(int position,ImageView view);
    }

    /**
     * scale is the image width over the window width. For example, a 1080x1620 image in a 720-wide
     * window gives 1.5 and a height of 1080. A window width of 0 yields a height of 0.
     */
    public static int getImageViewHeight(Activity activity, int imageWidth, int imageHeight) {
        float scale = (float) imageWidth / activity.getWindow().getDecorView().getWidth();
        return (int) (imageHeight / scale);
    }

}
