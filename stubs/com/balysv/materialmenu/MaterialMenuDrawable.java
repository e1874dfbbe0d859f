// Stand-in for the Material Menu library's MaterialMenuDrawable, which is not served: only the members this app calls.
package com.balysv.materialmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A burger (three lines) or left arrow icon. While animating, the animated value runs 0 -> 1 from
 * BURGER to ARROW and 1 -> 2 from ARROW back to BURGER.
 */
public class MaterialMenuDrawable extends Drawable {

    /**
     * Only BURGER and ARROW exist in this stub; the library's IconState also has X and CHECK.
     */
    public enum IconState {
        BURGER, ARROW
    }

    /**
     * The library's Stroke also has REGULAR and EXTRA_THIN; this stub has THIN alone, drawn 2 dp
     * wide.
     */
    public enum Stroke {
        THIN(2);

        final int dp;

        Stroke(int dp) {
            this.dp = dp;
        }
    }

    private static final int SIZE_DP = 24;
    private static final int DEFAULT_DURATION = 300;

    // Line ends on a 24x24 grid: {x1, y1, x2, y2} for the top, middle and bottom lines.
    private static final float[][] BURGER = {{3, 6, 21, 6}, {3, 12, 21, 12}, {3, 18, 21, 18}};
    private static final float[][] ARROW = {{4, 12, 12, 4}, {4, 12, 20, 12}, {4, 12, 12, 20}};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private final int transformDuration;
    private float value;
    private ValueAnimator animator;
    private ValueAnimator.AnimatorUpdateListener animationUpdateListener;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        this(context, color, stroke, DEFAULT_DURATION);
    }

    public MaterialMenuDrawable(Context context, int color, Stroke stroke, int transformDuration) {
        float density = context.getResources().getDisplayMetrics().density;
        size = Math.round(SIZE_DP * density);
        this.transformDuration = transformDuration;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.dp * density);
        paint.setColor(color);
    }

    public void setIconState(IconState state) {
        if (animator != null) {
            animator.cancel();
        }
        value = state == IconState.ARROW ? 1 : 0;
        invalidateSelf();
    }

    public void animateIconState(final IconState state) {
        if (animator != null) {
            animator.cancel();
        }
        animator = state == IconState.ARROW ? ValueAnimator.ofFloat(0, 1) : ValueAnimator.ofFloat(1, 2);
        animator.setDuration(transformDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                invalidateSelf();
                if (animationUpdateListener != null) {
                    animationUpdateListener.onAnimationUpdate(animation);
                }
            }
        });
        animator.start();
    }

    public void setAnimationUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        animationUpdateListener = listener;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float unit = Math.min(b.width(), b.height()) / (float) SIZE_DP;
        float left = b.left + (b.width() - unit * SIZE_DP) / 2;
        float top = b.top + (b.height() - unit * SIZE_DP) / 2;
        // 0 is the burger and 1 the arrow; values above 1 head back to the burger.
        float p = value <= 1 ? value : 2 - value;
        for (int i = 0; i < 3; i++) {
            float[] from = BURGER[i];
            float[] to = ARROW[i];
            canvas.drawLine(left + unit * (from[0] + (to[0] - from[0]) * p),
                    top + unit * (from[1] + (to[1] - from[1]) * p),
                    left + unit * (from[2] + (to[2] - from[2]) * p),
                    top + unit * (from[3] + (to[3] - from[3]) * p), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
