/*
 * Backs a chapter list, optionally in a choose mode for downloading or deleting. updateList
 * replaces or merges the chapter list and can reverse it. getView fills rows through a ViewHolder
 * that recycled rows reuse. It numbers each row, colours the rows whose downloadedTotal equals
 * image_total, and shows a choose circle based on the mode and on whether the chapter is in
 * chooseChapters. Callers pick chapters one at a time or through chooseAll and cancelChoose, then
 * read back a copy with getChooseChapters, which undoes the display reversal.
 */
package com.zaldetra.oneoneseven.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.data.bean.Chapter;
import com.zaldetra.oneoneseven.ui.activity.ChooserActivity;
import com.zaldetra.oneoneseven.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List adapter for chapters with an optional choose mode. chooseAll shows that the download mode
 * picks chapters that are not fully downloaded and the delete mode picks fully downloaded ones.
 */
public class ChapterAdapter extends BaseAdapter {

    //章节列表
    private List<Chapter> chapters = new ArrayList<>();
    //选择列表
    private List<Chapter> chooseChapters = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Set by updateList. It makes the row numbers count from the end and reverses the copy that
     * getChooseChapters returns.
     */
    private boolean reverseSort;
    private boolean animate;
    /**
     * Highest position animated so far. Only positions above it animate, so scrolling back up does
     * not replay the intro.
     */
    private int lastAnimatedItem = -1;
    private boolean lockedAnimation;
    private boolean showSerialNumber;
    private boolean isChooseMode;
    /**
     * Compared with ChooserActivity.MODE_CHOOSE_TO_DOWNLOAD and MODE_CHOOSE_TO_DELETE; any other
     * value shows no choose circle logic beyond hiding.
     */
    private int mode;
    private int textViewColorNormal;
    private int textViewColorDownloaded;

    public ChapterAdapter(Context context, boolean showSerialNumber, boolean isChooseMode, int
            mode) {
        inflater = LayoutInflater.from(context);
        this.showSerialNumber = showSerialNumber;
        this.isChooseMode = isChooseMode;
        this.mode = mode;
        textViewColorNormal = context.getResources().getColor(R.color.text_secondary);
        textViewColorDownloaded = context.getResources().getColor(R.color.primary);
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Chapter getItem(int position) {
        return chapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_chapter_list, parent, false);
            viewHolder.tvChapterName = (TextView) convertView.findViewById(R.id.tv_chapter_title);
            viewHolder.tvChapterPos = (TextView) convertView.findViewById(R.id.tv_chapter_position);
            viewHolder.vSerialNumber = convertView.findViewById(R.id.v_serial_number);
            viewHolder.vChoose = convertView.findViewById(R.id.view_chapter_choose);
            convertView.setTag(viewHolder);

            // The intro animation runs only on a freshly inflated row, never on a recycled
            // convertView.
            startIntroAnimation(convertView, position);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // When reversed, the shown number is counted from the end, so each chapter keeps its
        // number. With 10 chapters, position 0 shows 10.
        int pos = position;
        if(reverseSort) {
            pos = chapters.size() - position - 1;
        }
        // Numbers below 10 get a leading zero: pos 0 shows "01", pos 8 shows "09" and pos 9 shows
        // "10".
        viewHolder.tvChapterPos.setText(pos <= 8 ? "0" + (pos + 1) : (pos + 1) + "");

        Chapter chapter = chapters.get(position);
        // image_total is parsed on every bind; a non-numeric value throws NumberFormatException
        // here and in chooseAll.
        int totalCount = Integer.parseInt(chapter.image_total);

        if(chapter.downloadedTotal == totalCount) {
            viewHolder.tvChapterPos.setTextColor(textViewColorDownloaded);
            // In the download mode a downloaded row shows the disabled circle at full size, whether
            // or not it is chosen.
            if(isChooseMode && mode == ChooserActivity.MODE_CHOOSE_TO_DOWNLOAD) {
                viewHolder.vChoose.setBackgroundResource(R.drawable.bg_circle_choose_disable);
                viewHolder.vChoose.setVisibility(View.VISIBLE);
                viewHolder.vChoose.setScaleX(1);
                viewHolder.vChoose.setScaleY(1);
            } else if(isChooseMode && mode == ChooserActivity.MODE_CHOOSE_TO_DELETE) {
                viewHolder.vChoose.setBackgroundResource(R.drawable.bg_circle_choose_disable);
                if (chooseChapters.contains(chapter)) {
                    viewHolder.vChoose.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.vChoose.setVisibility(View.GONE);
                }
            } else if(showSerialNumber) {
                viewHolder.vSerialNumber.setVisibility(View.VISIBLE);
                viewHolder.vChoose.setVisibility(View.GONE);
            } else {
                viewHolder.vSerialNumber.setVisibility(View.GONE);
            }
        } else {
            viewHolder.tvChapterPos.setTextColor(textViewColorNormal);
            // Rows not yet downloaded can be chosen for download. A chosen row shows the circle,
            // with its scale set back to 1 if it differs.
            if (isChooseMode && mode == ChooserActivity.MODE_CHOOSE_TO_DOWNLOAD) {
                viewHolder.vChoose.setBackgroundResource(R.drawable.bg_circle_chose);
                if(chooseChapters.contains(chapter)) {
                    if (viewHolder.vChoose.getScaleX() != 1) {
                        viewHolder.vChoose.setScaleX(1);
                        viewHolder.vChoose.setScaleY(1);
                    }
                    viewHolder.vChoose.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.vChoose.setVisibility(View.GONE);
                }
            } else if (isChooseMode && mode == ChooserActivity.MODE_CHOOSE_TO_DELETE) {
                viewHolder.vChoose.setVisibility(View.GONE);
            } else if(!isChooseMode) {
                if(showSerialNumber) {
                    viewHolder.vSerialNumber.setVisibility(View.VISIBLE);
                    viewHolder.vChoose.setVisibility(View.GONE);
                } else {
                    viewHolder.vSerialNumber.setVisibility(View.GONE);
                }
            }
        }

        // Only an is_free of exactly "0" shows the plain name. Any other value, null included,
        // gets the suffix, coloured red at 70% size. The spans run from the end of the name to the
        // end of the text.
        if("0".equals(chapter.is_free)) {
            viewHolder.tvChapterName.setText(chapter.name);
        } else {
            String text = chapter.name + "[收费]";
            SpannableString span = new SpannableString(text);
            span.setSpan(new ForegroundColorSpan(Color.RED), chapter.name.length(), span.length
                    (), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            span.setSpan(new RelativeSizeSpan(0.7f), chapter.name.length(), span.length()
                    , Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            viewHolder.tvChapterName.setText(span);
        }

        return convertView;
    }

    /**
     * A row starts 50 dp lower and fully transparent, then slides up and fades in over 500 ms.
     * Each row waits 50 ms times its position, so position 6 starts 300 ms late. Setting a
     * ViewPropertyAnimator property starts the animation on its own.
     */
    private void startIntroAnimation(View view, int position) {
        if(animate && !lockedAnimation && position > lastAnimatedItem) {
            view.setTranslationY(Utils.dpToPx(view.getContext(), 50));
            view.setAlpha(0);

            view.animate()
                    .translationY(0)
                    .alpha(1)
                    .setDuration(500)
                    .setStartDelay((50 * (position)))
                    .setInterpolator(new FastOutSlowInInterpolator());

            lastAnimatedItem = position;
        }
    }

    /**
     * While true, startIntroAnimation does nothing, whatever animate says.
     */
    public void lockedAnimation(boolean lockedAnimation) {
        this.lockedAnimation = lockedAnimation;
    }

    /**
     * When the adapter is empty, or the sizes match, it takes the caller's list itself, so later
     * changes the caller makes show up here. A longer list adds only the items past the current
     * size. A shorter list replaces the front and keeps the old extra items at the end: a current
     * 10 and a new 7 give the 7 new items followed by old items 8 to 10. Reversing always changes
     * the caller's list, and also changes this list when the two differ.
     */
    public void updateList(List<Chapter> chapters, boolean reverseSort, boolean animate){
        this.reverseSort = reverseSort;
        this.animate = animate;

        if(this.chapters.size() != 0) {
            if(chapters.size() > this.chapters.size()) {
                List<Chapter> diffList = chapters.subList(this.chapters.size(), chapters.size());
                this.chapters.addAll(diffList);
            } else if(chapters.size() < this.chapters.size()) {
                List<Chapter> diffList = new ArrayList<>(this.chapters.subList(chapters.size(), this
                        .chapters.size()));
                this.chapters.clear();
                this.chapters.addAll(chapters);
                this.chapters.addAll(diffList);
            } else {
                this.chapters = chapters;
            }
        } else {
            this.chapters = chapters;
        }

        if(reverseSort) {
            Collections.reverse(chapters);
            if(this.chapters != chapters) Collections.reverse(this.chapters);
        }

        notifyDataSetChanged();
    }

    public Chapter getChapter(int position) {
        return chapters.get(position);
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    /**
     * Neither method checks for duplicates or calls notifyDataSetChanged, so the caller refreshes
     * the list. remove drops only the first item that equals the given chapter.
     */
    public void addChoose(Chapter chapter) {
        chooseChapters.add(chapter);
    }

    public void removeChoose(Chapter chapter) {
        chooseChapters.remove(chapter);
    }

    /**
     * Refreshes the list at once, unlike the choose methods.
     */
    public void setShowSerialNumber(boolean showSerialNumber) {
        this.showSerialNumber = showSerialNumber;
        notifyDataSetChanged();
    }

    public int getChooseCount() {
        return chooseChapters.size();
    }

    /**
     * Returns a copy, so callers cannot change chooseChapters. chooseAll adds chapters in display
     * order, so on a reversed list this reversal gives them back in ascending order.
     */
    public List<Chapter> getChooseChapters() {
        List<Chapter> chosenChapters = new ArrayList<>();
        chosenChapters.addAll(chooseChapters);
        if(reverseSort) {
            Collections.reverse(chosenChapters);
        }
        return chosenChapters;
    }

    /**
     * The contains check stops duplicates. Download mode picks chapters that are not fully
     * downloaded, delete mode picks fully downloaded ones, and any other mode picks nothing.
     */
    public void chooseAll() {
        for(Chapter chapter : chapters) {
            if(chapter.downloadedTotal != Integer.parseInt(chapter.image_total)
                    && mode == ChooserActivity.MODE_CHOOSE_TO_DOWNLOAD && !chooseChapters.contains(chapter)) {
                chooseChapters.add(chapter);
            } else if(chapter.downloadedTotal == Integer.parseInt(chapter.image_total)
                    && mode == ChooserActivity.MODE_CHOOSE_TO_DELETE && !chooseChapters.contains(chapter)) {
                chooseChapters.add(chapter);
            }
        }
        notifyDataSetChanged();
    }

    public void cancelChoose() {
        // Only chosen chapters present in the current list are removed; chosen chapters no longer
        // in the list stay in chooseChapters.
        for(Chapter chapter : chapters) {
            if(chooseChapters.contains(chapter)) {
                chooseChapters.remove(chapter);
            }
        }
        notifyDataSetChanged();
    }

    public boolean hasChoose() {
        return chooseChapters.size() > 0;
    }

    public boolean hasChoose(Chapter chapter) {
        return chooseChapters.contains(chapter);
    }

    /**
     * Stored as the row's tag in getView, so a recycled row finds its views without calling
     * findViewById again.
     */
    public static class ViewHolder {
        public TextView tvChapterPos;
        public TextView tvChapterName;
        public View vSerialNumber;
        public View vChoose;

    }

}
