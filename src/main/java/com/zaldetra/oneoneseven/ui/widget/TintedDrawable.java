/*
 * Decodes a bitmap resource and recolours it with a colour filter that follows the drawable's
 * state, so a state change can change the tint.
 */
package com.zaldetra.oneoneseven.ui.widget;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable tinted with the colour of a ColorStateList for its current state.
 */
public class TintedDrawable extends BitmapDrawable {
    private ColorStateList mTint;

    public TintedDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public static TintedDrawable constructTintedDrawable(Resources res, int drawableId) {
        return new TintedDrawable(res, BitmapFactory.decodeResource(res, drawableId));
    }

    public void setTint(ColorStateList tint) {
        mTint = tint;
        updateTintColor();
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so state changes reach it even before a tint is set.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Returning true only when a tint exists tells the framework to redraw.
        return updateTintColor();
    }

    private boolean updateTintColor() {
        if (mTint == null) return false;
        // SRC_IN keeps the bitmap's alpha as the shape and fills it with the state's colour.
        setColorFilter(mTint.getColorForState(getState(), mTint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
        return true;
    }
}
