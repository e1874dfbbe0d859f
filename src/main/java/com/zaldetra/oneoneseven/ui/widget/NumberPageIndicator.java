/*
 * Given a ViewPager, builds one numbered TextView per adapter page and listens for page selection.
 * setCurrentPage then restyles every child so that only the selected index stands out.
 */
package com.zaldetra.oneoneseven.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of page numbers for a ViewPager; the current page's number is selected, bold and opaque.
 * The numbers take android:textColor (white by default).
 */
public class NumberPageIndicator extends LinearLayout {
    private final int mTextColor;

    public NumberPageIndicator(Context context) {
        this(context, null);
    }

    public NumberPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Index 0 because the requested attribute array holds only textColor.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        mTextColor = a.getColor(0, Color.WHITE);
        a.recycle();
    }

    public void setViewPager(ViewPager viewPager) {
        // Clears numbers left by an earlier call before building the new set.
        removeAllViews();
        // A pager without an adapter gets no numbers but still gets the listener.
        int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        // 8 dp converted to pixels for the screen density, e.g. 16 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        for (int i = 0; i < count; i++) {
            TextView number = new TextView(getContext());
            // Labels are one-based, so page 0 shows "1".
            number.setText(String.valueOf(i + 1));
            number.setTextColor(mTextColor);
            number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            number.setPadding(padding, padding, padding, padding);
            addView(number);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentPage(position);
            }
        });
        // Styles the initial page at once, since onPageSelected fires only on later changes.
        setCurrentPage(viewPager.getCurrentItem());
    }

    private void setCurrentPage(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView number = (TextView) getChildAt(i);
            // A position with no matching child leaves every number dimmed and normal.
            boolean current = i == position;
            number.setSelected(current);
            number.setAlpha(current ? 1f : 0.5f);
            number.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
