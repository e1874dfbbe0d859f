/*
 * Feeds a RecyclerView grid of comic search results with a header row showing the result count,
 * one cell per comic, and a footer with a progress bar. Callers pass downloaded comics to
 * updateLocalResult first. Later network pages go to updateNetResult, which drops entries already
 * among the downloaded ones and appends the rest to the same list. onBindViewHolder picks each
 * cover source, loads it with Glide and samples a main color from the cover's top strip into the
 * holder; the click listener hands that color to ComicDetailActivity. getItemColumns lets a grid
 * span lookup stretch the header and footer across every column.
 */
package com.zaldetra.oneoneseven.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.data.bean.Comic;
import com.zaldetra.oneoneseven.data.bean.search.SearchResult;
import com.zaldetra.oneoneseven.ui.activity.ComicDetailActivity;
import com.zaldetra.oneoneseven.util.ColorUtils;
import com.zaldetra.oneoneseven.util.FileUtils;
import com.zaldetra.oneoneseven.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Grid adapter. Position 0 is the header, the last position is the loading footer, and positions
 * 1..comics.size() are comics, so a comic's index is always position - 1. The first localComicNum
 * comics are the downloaded ones.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context applicationContext;
    /**
     * footerBgInLocal and footerBgFromNet are the label backgrounds that tell downloaded cells
     * apart from network cells.
     */
    private int highlightColor, footerBgFromNet, footerBgInLocal;
    private Activity activity;
    private List<Comic> comics = new ArrayList<>();
    private SearchResult searchResult;
    /**
     * hasMore shows or hides the footer spinner. needsToUpdateCover is set when a network result
     * brings a new cover for a downloaded comic, and only updateLocalResult clears it.
     */
    private boolean hasMore = true, needsToUpdateCover;
    /**
     * gridColumns sets both the cell width and the span of the header and footer rows.
     */
    private int gridColumns, localComicNum;
    private static final int ITEM_HEADER = 1, ITEM_LOADING = 2, ITEM_COMIC = 0;

    public SearchResultAdapter(Activity activity, int gridColumns, boolean hasMore) {
        applicationContext = activity.getApplicationContext();
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        highlightColor = activity.getResources().getColor(R.color.primary);
        this.gridColumns = gridColumns;
        this.hasMore = hasMore;
        footerBgFromNet = activity.getResources().getColor(R.color.transparent_balck);
        footerBgInLocal = activity.getResources().getColor(R.color.translucent_primary);
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list getItemCount is 2, so position 0 is the header and position 1 the
        // footer. The header is tested first, so position 0 is never taken as the footer.
        return position == 0 ? ITEM_HEADER :
                position == getItemCount() - 1 ? ITEM_LOADING : ITEM_COMIC;
    }

    @Override
    public int getItemCount() {
        return comics.size() + 2;//加header与loading
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == ITEM_COMIC ? createComicHolder(parent) :
                viewType == ITEM_HEADER ? new HeaderViewHolder(inflater.inflate(R.layout.item_search_result_header, parent, false))
                        : new LoadingViewHolder(inflater.inflate(R.layout.item_loading, parent, false));
    }

    private RecyclerView.ViewHolder createComicHolder(ViewGroup parent) {
        final ComicViewHolder holder = new ComicViewHolder(
                inflater.inflate(R.layout.item_comic, parent, false));
        holder.vClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This reads the holder's current adapter position rather than the position from
                // binding. After notifyDataSetChanged it is unknown until the next layout, and the
                // tap is ignored until then.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                Comic comic = comics.get(holder.getAdapterPosition() - 1);//去除header
                // holder.mainColor stays dark gray until the palette callback for the current
                // cover has run.
                ComicDetailActivity.startActivityWithComic(activity, holder.ivCover, comic, holder.mainColor);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, int position) {
        if (getItemViewType(position) == ITEM_COMIC) {
            final ComicViewHolder holder = (ComicViewHolder) rawHolder;
            Comic comic = comics.get(position - 1);
            // Set on every bind because the height is derived from the current window width (see
            // getItemHeight).
            holder.itemView.getLayoutParams().height = getItemHeight();
            holder.tvName.setText(comic.name);
            holder.tvAuthor.setText(comic.nickname);
            // Reset so a recycled holder samples the new cover instead of keeping the previous
            // comic's color.
            holder.hasGotMainColor = false;
            holder.mainColor = Color.DKGRAY;

            Drawable placeHolder = new ColorDrawable(Color.DKGRAY);
            Object url = null;
            // Downloaded comics normally load the cover cache file keyed by comic_id. Once
            // needsToUpdateCover is set, every downloaded cell loads comic.cover instead, with the
            // image already in the view as placeholder, so the old cover stays visible until the
            // new one arrives.
            if (isDownloadedPosition(position)) {
                holder.tvName.setBackgroundColor(footerBgInLocal);
                holder.tvAuthor.setBackgroundColor(footerBgInLocal);
                if (needsToUpdateCover) {//封面变更
                    url = comic.cover;
                    Drawable backup = holder.ivCover.getDrawable();
                    if (backup != null) placeHolder = backup;
                } else
                    url = FileUtils.getComicCoverCacheFile(comic.comic_id + "");
            } else {
                holder.tvName.setBackgroundColor(footerBgFromNet);
                holder.tvAuthor.setBackgroundColor(footerBgFromNet);
                url = comic.cover;
            }
            // SOURCE keeps the fetched original data in Glide's disk cache, and centerCrop fills
            // the fixed-ratio cell.
            Glide.with(applicationContext)
                    .load(url)
                    .placeholder(placeHolder)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .into(new GlideDrawableImageViewTarget(holder.ivCover) {
                              @Override
                              public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                  super.onResourceReady(resource, animation);
                                  // Skipped once a color has been stored since the last bind.
                                  if (!holder.hasGotMainColor) {
                                      Bitmap bitmap = null;
                                      // GIF covers are sampled from their first frame.
                                      if (resource instanceof GifDrawable)
                                          bitmap = ((GifDrawable) resource).getFirstFrame();
                                      else bitmap = ((GlideBitmapDrawable) resource).getBitmap();
                                      if (bitmap != null) {
                                          // 24 dp converted with the display density, e.g. 72 px
                                          // at 3x. The region spans the full bitmap width and that
                                          // many pixels from the top.
                                          int paletteRegion = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                                                  applicationContext.getResources().getDisplayMetrics());
                                          // clearFilters lets every color count and
                                          // maximumColorCount(3) keeps the quantization coarse.
                                          // generate works asynchronously, so mainColor and
                                          // hasGotMainColor change only when onGenerated runs.
                                          Palette.from(bitmap).maximumColorCount(3).clearFilters()
                                                  .setRegion(0, 0, bitmap.getWidth() - 1, paletteRegion).generate(new Palette.PaletteAsyncListener() {
                                              @Override
                                              public void onGenerated(Palette palette) {
                                                  holder.mainColor = ColorUtils.getMostPopulousSwatch(palette).getRgb();
                                                  holder.hasGotMainColor = true;
                                              }
                                          });
                                      }
                                  }
                              }

                              @Override
                              protected void setResource(GlideDrawable resource) {
                                  super.setResource(resource);
                              }
                          }
                    );
        } else if (getItemViewType(position) == ITEM_HEADER) {
            HeaderViewHolder holder = (HeaderViewHolder) rawHolder;
            // The total from the network result is used when present. After updateLocalResult
            // searchResult is null, so the header counts the downloaded comics instead.
            int comicCount = 0;
            if (searchResult != null) comicCount = searchResult.getComicCount();
            else if (comics != null) comicCount = comics.size();
            holder.tvInfo.setText("找到" + comicCount + "条相关结果");
        } else if (getItemViewType(position) == ITEM_LOADING) {
            LoadingViewHolder holder = (LoadingViewHolder) rawHolder;
            // The spinner is hidden once the last network update reported no more pages.
            if (hasMore) holder.pbLoading.setVisibility(View.VISIBLE);
            else holder.pbLoading.setVisibility(View.GONE);
        }
    }

    private int getItemHeight() {
        // Decor width minus 8 dp of outer margins and a 2 dp (two columns) or 4 dp gap, split
        // across the columns. Example: 1080 px with 24 px and 6 px from dpToPx and two columns
        // gives (1080 - 24 - 6) / 2 = 525.
        int itemCoverWidth =
                (activity.getWindow().getDecorView().getWidth()
                        - Utils.dpToPx(activity, 4 * 2)
                        - Utils.dpToPx(activity, gridColumns == 2 ? 2 : 4)) / gridColumns;//减去边距后的每列宽度
        // Keeps a 484:639 width-to-height cover ratio. Continuing the example, 639 * 525 / 484 =
        // 693 px after truncation.
        return (int) ((float) (639 * itemCoverWidth) / 484);//按封面宽高比
    }

    private boolean isDownloadedPosition(int position) {
        // Positions 1..localComicNum hold downloaded comics, and position 0 is the header.
        if (localComicNum == 0) return false;
        return position > 0 && position <= localComicNum;//去掉header
    }

    /**
     * Replaces the whole list with the downloaded comics and keeps the passed list as the backing
     * list. Clearing searchResult makes the header count the local list.
     */
    public void updateLocalResult(List<Comic> localComics) {
        localComicNum = localComics.size();
        comics = localComics;//没有comic count
        needsToUpdateCover = false;
        searchResult = null;
        notifyDataSetChanged();
    }

    public void updateNetResult(SearchResult result, boolean hasMore) {
        if (result != null) {
            // A view of the downloaded prefix. It is only iterated, and the loop ends before
            // comics grows below.
            List<Comic> localComics = comics.subList(0, localComicNum);
            List<Comic> incomingComics = new ArrayList<>();
            incomingComics.addAll(result.getComics());
            // Only downloaded entries are checked, so repeats between network pages are kept.
            // Example: downloaded ids [5, 9] with incoming [9, 12] give comics [5, 9, 12], and
            // localComicNum stays 2.
            for (Iterator<Comic> incomingIterator = incomingComics.iterator(); incomingIterator.hasNext(); ) {
                Comic incoming = incomingIterator.next();
                for (Iterator<Comic> localIterator = localComics.iterator(); localIterator.hasNext(); ) {
                    Comic old = localIterator.next();
                    if (incoming.comic_id == old.comic_id) {//本地已有
                        // A differing cover is written into the downloaded Comic and sets
                        // needsToUpdateCover, so every downloaded cell reloads from the network on
                        // its next bind.
                        if (!old.cover.equals(incoming.cover)) {
                            old.cover = incoming.cover;
                            needsToUpdateCover = true;
                        }
                        incomingIterator.remove();//去除net来的重复项
                        break;
                    }
                }
            }
            comics.addAll(incomingComics);
        }
        // Stored even when null, in which case the header falls back to the list size.
        searchResult = result;
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }


    /**
     * Span size per position: the header and footer each fill a row, and each comic takes one
     * column.
     */
    public int getItemColumns(int position) {
        switch (getItemViewType(position)) {
            case ITEM_LOADING:
                return gridColumns;
            case ITEM_HEADER:
                return gridColumns;
            case ITEM_COMIC:
                return 1;
        }
        // Reached only for an unknown type, since the switch has no default.
        return gridColumns;
    }

    public static class ComicViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName, tvAuthor;
        public ImageView ivCover;
        /**
         * hasGotMainColor and mainColor are written by the palette callback and read by the click
         * listener.
         */
        public boolean hasGotMainColor;
        public int mainColor = Color.DKGRAY;
        public View vClickable;

        public ComicViewHolder(View itemView) {
            super(itemView);
            vClickable = itemView.findViewById(R.id.comic_item_clickable_view);
            ivCover = (ImageView) itemView.findViewById(R.id.iv_comic_cover);
            tvName = (TextView) itemView.findViewById(R.id.tv_comic_name);
            tvAuthor = (TextView) itemView.findViewById(R.id.tv_comic_author);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView tvInfo;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            tvInfo = (TextView) itemView.findViewById(R.id.tv_search_result_header);
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar pbLoading;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            pbLoading = (ProgressBar) itemView.findViewById(R.id.pb_loading);
        }
    }
}
