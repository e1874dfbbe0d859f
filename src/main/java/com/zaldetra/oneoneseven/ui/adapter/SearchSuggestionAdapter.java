/*
 * Backs a list of search suggestions. Each row shows one suggestion with the first match of the
 * current keywords in the accent color, and the divider is hidden under the last row. update swaps
 * in a new list and keywords and redraws; getSuggestion and getSuggestions read from that same
 * list. Rows reuse inflated views through a ViewHolder kept as the view tag.
 */
package com.zaldetra.oneoneseven.ui.adapter;

import android.content.Context;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionAdapter extends BaseAdapter {
    private Context context;
    private int highlightColor;
    private List<String> suggestions = new ArrayList<>();
    private String keyWords;
    /**
     * Highest index startIntroAnimation has already animated. At -1, index 0 is the next to
     * animate.
     */
    private int lastAnimatedItem = -1;

    public SearchSuggestionAdapter(Context context) {
        this.context = context;
        highlightColor = context.getResources().getColor(R.color.accent);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across update calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Recycled rows carry their ViewHolder in the tag, which saves repeated findViewById
        // calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_suggestion, parent, false);
            holder.tvSuggestion = (TextView) convertView.findViewById(R.id.tv_suggestion);
            holder.vDivider = convertView.findViewById(R.id.view_divider);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        String suggestion = suggestions.get(position);
        Spannable spannable = new SpannableString(suggestion);
        // Matching is case-sensitive and marks only the first hit. For example, "abcabc" with
        // keywords "bc" colors indices 1 to 2 (end 3 is exclusive). Empty keywords or an empty
        // suggestion leave plain text.
        if (!TextUtils.isEmpty(keyWords) && suggestion.length() > 0) {
            int keyHitStart = suggestion.indexOf(keyWords);
            int keyHitEnd = keyHitStart + keyWords.length();
            // indexOf gives -1 when nothing matches, so keyHitEnd is used only for a real match.
            if (keyHitStart >= 0)
                spannable.setSpan(new ForegroundColorSpan(highlightColor), keyHitStart, keyHitEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        holder.tvSuggestion.setText(spannable);

        // Set in both branches because a recycled row may arrive with the other visibility.
        if (position == suggestions.size() - 1) holder.vDivider.setVisibility(View.GONE);
        else holder.vDivider.setVisibility(View.VISIBLE);
        return convertView;
    }

    private void startIntroAnimation(View view, int index) {
        if (lastAnimatedItem < index) {
            view.setAlpha(0f);
            view.setTranslationY(-Utils.dpToPx(context, 56));
            view.animate().alpha(1f).translationY(0f).setStartDelay(300).setDuration(300).setStartDelay(index * 30).setInterpolator(new FastOutSlowInInterpolator()).start();
            lastAnimatedItem = index;
        }
    }

    public String getSuggestion(int position) {
        return suggestions.get(position);
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    /**
     * Keeps the passed list itself, which getSuggestions then returns. Resetting lastAnimatedItem
     * lets indexes from 0 animate again.
     */
    public void update(List<String> suggestions, String keyWords) {
        this.suggestions = suggestions;
        this.keyWords = keyWords;
        lastAnimatedItem = -1;
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        TextView tvSuggestion;
        View vDivider;
    }
}
