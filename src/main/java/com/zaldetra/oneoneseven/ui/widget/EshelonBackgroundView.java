package com.zaldetra.oneoneseven.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zaldetra.oneoneseven.R;

/**
 * A text bar drawn on a slanted band of eshelonBackgroundColor: the band is eshelonLeftHeight tall
 * at its left edge and eshelonRightHeight at its right edge (both default to the view's height),
 * and its straight edge with the right angles lies on the side eshelonRightAnglePosition names
 * (top or bottom).
 */
public class EshelonBackgroundView extends TextView {
    private static final int POSITION_TOP = 0;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mLeftHeight;
    private final int mRightHeight;
    private final int mRightAnglePosition;

    public EshelonBackgroundView(Context context) {
        this(context, null);
    }

    public EshelonBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EshelonBackgroundView);
        mPaint.setColor(a.getColor(R.styleable.EshelonBackgroundView_eshelonBackgroundColor, 0));
        mLeftHeight = a.getDimensionPixelSize(R.styleable.EshelonBackgroundView_eshelonLeftHeight, -1);
        mRightHeight = a.getDimensionPixelSize(R.styleable.EshelonBackgroundView_eshelonRightHeight, -1);
        mRightAnglePosition = a.getInt(R.styleable.EshelonBackgroundView_eshelonRightAnglePosition, POSITION_TOP);
        a.recycle();
    }

    public void setEshelonBackgroundColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int left = mLeftHeight < 0 ? h : Math.min(mLeftHeight, h);
        int right = mRightHeight < 0 ? h : Math.min(mRightHeight, h);
        mPath.reset();
        if (mRightAnglePosition == POSITION_TOP) {
            mPath.moveTo(0, 0);
            mPath.lineTo(w, 0);
            mPath.lineTo(w, right);
            mPath.lineTo(0, left);
        } else {
            mPath.moveTo(0, h);
            mPath.lineTo(w, h);
            mPath.lineTo(w, h - right);
            mPath.lineTo(0, h - left);
        }
        mPath.close();
        canvas.drawPath(mPath, mPaint);
        super.onDraw(canvas);
    }
}
