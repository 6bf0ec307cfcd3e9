// Stands in for the Android support library: a bar with a text and an action at the bottom of the window for a while.
package android.support.design.widget;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2, LENGTH_SHORT = -1, LENGTH_LONG = 0;

    public static class Callback {
        public static final int DISMISS_EVENT_SWIPE = 0, DISMISS_EVENT_ACTION = 1, DISMISS_EVENT_TIMEOUT = 2,
                DISMISS_EVENT_MANUAL = 3, DISMISS_EVENT_CONSECUTIVE = 4;

        public void onDismissed(Snackbar snackbar, int event) { }
        public void onShown(Snackbar snackbar) { }
    }

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final int duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;

    private Snackbar(View view, CharSequence text, int duration) {
        // The real Snackbar looks up from the view for a CoordinatorLayout before using the
        // content view; this stub always uses the root's content view.
        parent = (ViewGroup) view.getRootView().findViewById(android.R.id.content);
        this.duration = duration;
        bar = new LinearLayout(view.getContext());
        bar.setBackgroundColor(0xff323232);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView message = new TextView(view.getContext());
        message.setText(text);
        message.setTextColor(Color.WHITE);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public static Snackbar make(View view, CharSequence text, int duration) { return new Snackbar(view, text, duration); }
    public static Snackbar make(View view, int resId, int duration) { return make(view, view.getResources().getText(resId), duration); }

    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        Button action = new Button(bar.getContext());
        action.setText(resId);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss(Callback.DISMISS_EVENT_ACTION);
            }
        });
        bar.addView(action);
        return this;
    }

    public Snackbar setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void show() {
        // The real Snackbar shows one bar at a time, dismissing the earlier with
        // DISMISS_EVENT_CONSECUTIVE; this stub adds each bar at once, so bars can stack.
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (callback != null) {
            callback.onShown(this);
        }
        if (duration != LENGTH_INDEFINITE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss(Callback.DISMISS_EVENT_TIMEOUT);
                }
            }, duration == LENGTH_SHORT ? 1500 : 2750);
        }
    }

    private void dismiss(int event) {
        if (bar.getParent() == null) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        parent.removeView(bar);
        if (callback != null) {
            callback.onDismissed(this, event);
        }
    }
}
