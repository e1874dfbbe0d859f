package com.zaldetra.oneoneseven.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zaldetra.oneoneseven.R;

/**
 * A header image that moves up with a list: the view follows the list's offset until only its
 * minimum height shows (it is then pinned), the image inside moves at parallaxFactor of the list's
 * rate, and a scrim of scrimColor darkens it from scrimAlpha to maxScrimAlpha as it collapses.
 */
public class ParallaxScrimageView extends ImageView {
    private static final int[] STATE_PINNED = {R.attr.state_pinned};

    private final Paint mScrimPaint = new Paint();
    private int mScrimColor = Color.TRANSPARENT;
    private float mScrimAlpha = 0f;
    private float mMaxScrimAlpha = 1f;
    private float mParallaxFactor = 0.5f;
    private float mCurrentAlpha;
    private int mOffset;
    private boolean mPinned;
    private boolean mImmediatePin;

    public ParallaxScrimageView(Context context) {
        this(context, null);
    }

    public ParallaxScrimageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParallaxScrimageView);
        mScrimColor = a.getColor(R.styleable.ParallaxScrimageView_scrimColor, mScrimColor);
        mParallaxFactor = a.getFloat(R.styleable.ParallaxScrimageView_parallaxFactor, mParallaxFactor);
        mScrimAlpha = a.getFloat(R.styleable.ParallaxScrimageView_scrimAlpha, mScrimAlpha);
        mMaxScrimAlpha = a.getFloat(R.styleable.ParallaxScrimageView_maxScrimAlpha, mMaxScrimAlpha);
        a.recycle();
        mCurrentAlpha = mScrimAlpha;
    }

    public void setScrimColor(int color) {
        mScrimColor = color;
        invalidate();
    }

    /** While flinging the pinned state is applied at once, without its state animation. */
    public void setImmediatePin(boolean immediatePin) {
        mImmediatePin = immediatePin;
    }

    /** Offset (zero or negative) of the list's top; the view stops at its minimum height. */
    public void setOffset(int offset) {
        int minOffset = Math.min(0, getMinimumHeight() - getHeight());
        offset = Math.min(0, Math.max(minOffset, offset));
        if (offset != mOffset) {
            mOffset = offset;
            setTranslationY(offset);
            float fraction = minOffset == 0 ? 0f : (float) offset / minOffset;
            mCurrentAlpha = mScrimAlpha + (mMaxScrimAlpha - mScrimAlpha) * fraction;
            invalidate();
        }
        setPinned(minOffset != 0 && offset == minOffset);
    }

    private void setPinned(boolean pinned) {
        if (mPinned == pinned) return;
        mPinned = pinned;
        refreshDrawableState();
        if (pinned && mImmediatePin) {
            jumpDrawablesToCurrentState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mPinned) {
            mergeDrawableStates(state, STATE_PINNED);
        }
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The part moved above the view's place is cut off; the image moves back down by the
        // share of the offset that parallax leaves out.
        canvas.save();
        canvas.clipRect(0, -mOffset, getWidth(), getHeight());
        canvas.save();
        canvas.translate(0, -mOffset * (1 - mParallaxFactor));
        super.onDraw(canvas);
        canvas.restore();
        mScrimPaint.setColor(mScrimColor);
        mScrimPaint.setAlpha((int) (Color.alpha(mScrimColor) * mCurrentAlpha));
        canvas.drawRect(0, 0, getWidth(), getHeight(), mScrimPaint);
        canvas.restore();
    }
}
