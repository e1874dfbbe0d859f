// Stand-in for the ExpandableTextView library, which is not served (the served 0.1.4 lacks expand/collapse): only the members this app calls.
package com.ms.square.android.expandabletextview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text that shows its first lines with an ellipsis when collapsed and all of it when expanded.
 * It builds its own TextView, taking android:textSize and android:textColor from its XML.
 */
public class ExpandableTextView extends LinearLayout {

    private static final int MAX_COLLAPSED_LINES = 3;

    private final TextView textView;
    private boolean expanded;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        textView = new TextView(context);
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.textSize, android.R.attr.textColor});
        if (a.hasValue(0)) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
        }
        ColorStateList color = a.getColorStateList(1);
        if (color != null) {
            textView.setTextColor(color);
        }
        a.recycle();
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        collapse();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public boolean hasExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        textView.setEllipsize(null);
        textView.setMaxLines(Integer.MAX_VALUE);
    }

    public void collapse() {
        expanded = false;
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setMaxLines(MAX_COLLAPSED_LINES);
    }
}
