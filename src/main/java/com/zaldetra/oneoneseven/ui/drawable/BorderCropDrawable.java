/*
 * Wraps a drawable and removes its built-in padding on the chosen sides. The constructor records
 * how far to push each cropped edge outward. onBoundsChange enlarges the child's bounds by those
 * amounts, and draw clips back to the wrapper's own bounds, so the stretched border falls outside
 * and is cut off.
 */
package com.zaldetra.oneoneseven.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a drawable with its border (its padding) cut away on the chosen sides: there the wrapped
 * drawable is stretched past the bounds and clipped, and no padding is reported.
 */
public class BorderCropDrawable extends Drawable {
    private final Drawable mChild;
    private final Rect mShift = new Rect();
    private final Rect mPadding = new Rect();

    public BorderCropDrawable(Drawable child, boolean cropLeft, boolean cropTop, boolean cropRight,
                              boolean cropBottom) {
        mChild = child;
        // Reads the child's padding once, so later changes to it are not seen.
        child.getPadding(mPadding);
        if (cropLeft) {
            mShift.left = mPadding.left;
            mPadding.left = 0;
        }
        if (cropTop) {
            mShift.top = mPadding.top;
            mPadding.top = 0;
        }
        if (cropRight) {
            mShift.right = mPadding.right;
            mPadding.right = 0;
        }
        if (cropBottom) {
            mShift.bottom = mPadding.bottom;
            mPadding.bottom = 0;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Example: bounds (0,0,100,50) with a cropped left padding of 6 give the child
        // (-6,0,100,50), which puts its left border off the visible area.
        mChild.setBounds(bounds.left - mShift.left, bounds.top - mShift.top,
                bounds.right + mShift.right, bounds.bottom + mShift.bottom);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(mPadding);
        // True when any side still keeps padding.
        return (mPadding.left | mPadding.top | mPadding.right | mPadding.bottom) != 0;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // Without this clip the enlarged child would paint its border beyond the bounds.
        canvas.clipRect(getBounds());
        mChild.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mChild.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mChild.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return mChild.getOpacity();
    }
}
