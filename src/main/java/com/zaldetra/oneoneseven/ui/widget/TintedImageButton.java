/*
 * Reads a tint list from the tint attribute and reapplies it as the image's colour filter whenever
 * the button's drawable state changes.
 */
package com.zaldetra.oneoneseven.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zaldetra.oneoneseven.R;

/**
 * An ImageButton whose image is tinted with the colour of a ColorStateList for its current state.
 */
public class TintedImageButton extends ImageButton {
    private ColorStateList mTint;

    public TintedImageButton(Context context) {
        this(context, null);
    }

    public TintedImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public TintedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Passing defStyle lets a theme's image button style supply the tint when the layout does
        // not.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintedImage, defStyle, 0);
        // A missing attribute gives null, and the image then stays untinted.
        setTint(a.getColorStateList(R.styleable.TintedImage_tint));
        a.recycle();
    }

    public void setTint(ColorStateList tint) {
        mTint = tint;
        updateTintColor();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs after super, so getDrawableState already holds the new state.
        updateTintColor();
    }

    private void updateTintColor() {
        if (mTint == null) return;
        setColorFilter(mTint.getColorForState(getDrawableState(), mTint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
    }
}
