// Stand-in for the design library's Snackbar, which is not served (and has no make with an inset): only the members this app calls.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message bar with an optional action, shown at the bottom of the nearest plain FrameLayout (or
 * the content view) at or above the given view, lifted by insetBottom pixels. It goes after its
 * duration (ms) or when its action is tapped, and then tells its callback once.
 */
public class Snackbar {

    /**
     * Here a plain millisecond delay passed to postDelayed, unlike the design library, where
     * LENGTH_LONG is a flag (0) that its manager turns into about 2750 ms.
     */
    public static final int LENGTH_LONG = 2750;

    public abstract static class Callback {
        public static final int DISMISS_EVENT_ACTION = 1;
        public static final int DISMISS_EVENT_TIMEOUT = 2;

        public abstract void onDismissed(Snackbar snackbar, int event);
    }

    private final ViewGroup parent;
    private final LinearLayout barView;
    private final Button actionView;
    private final int duration;
    private final int insetBottom;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private boolean dismissed;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dismiss(Callback.DISMISS_EVENT_TIMEOUT);
        }
    };

    private Snackbar(ViewGroup parent, CharSequence text, int duration, int insetBottom) {
        this.parent = parent;
        this.duration = duration;
        this.insetBottom = insetBottom;
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(12 * density);

        barView = new LinearLayout(context);
        barView.setOrientation(LinearLayout.HORIZONTAL);
        barView.setGravity(Gravity.CENTER_VERTICAL);
        barView.setBackgroundColor(0xFF323232);
        barView.setPadding(padding * 2, padding, padding, padding);

        TextView messageView = new TextView(context);
        messageView.setText(text);
        messageView.setTextColor(Color.WHITE);
        messageView.setMaxLines(2);
        barView.addView(messageView, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        actionView = new Button(context);
        actionView.setTextColor(Color.WHITE);
        actionView.setBackgroundColor(Color.TRANSPARENT);
        actionView.setVisibility(View.GONE);
        barView.addView(actionView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static Snackbar make(View view, CharSequence text, int duration, int insetBottom) {
        return new Snackbar(findParent(view), text, duration, insetBottom);
    }

    private static ViewGroup findParent(View view) {
        View current = view;
        while (current != null) {
            // Plain FrameLayouts only: subclasses such as ScrollView or CardView take no overlay.
            if (current.getClass() == FrameLayout.class || current.getId() == android.R.id.content) {
                return (ViewGroup) current;
            }
            ViewParent p = current.getParent();
            current = p instanceof View ? (View) p : null;
        }
        throw new IllegalArgumentException("No suitable parent found for the snackbar.");
    }

    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        actionView.setText(resId);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss(Callback.DISMISS_EVENT_ACTION);
            }
        });
        return this;
    }

    public Snackbar setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Adds the bar at once, with no animation and no queue, unlike the design library, whose
     * manager shows one snackbar at a time and dismisses the earlier one.
     */
    public void show() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.bottomMargin = insetBottom;
        parent.addView(barView, lp);
        handler.postDelayed(timeout, duration);
    }

    private void dismiss(int event) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        handler.removeCallbacks(timeout);
        parent.removeView(barView);
        if (callback != null) {
            callback.onDismissed(this, event);
        }
    }
}
