// Stand-in for the SwipyRefreshLayout library (com.omadahealth.github.swipyrefreshlayout.library):
// a pull-to-refresh FrameLayout over the framework's views, usable in layouts. It holds one content
// view; pulling past the content's top (or bottom) edge by 64dp calls onRefresh with that edge and
// shows a spinner until setRefreshing(false).
package com.omadahealth.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipyRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private final ProgressBar spinner;
    private final int touchSlop;
    private final float pullDistance;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;
    private boolean pulling;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = 64 * context.getResources().getDisplayMetrics().density;
        spinner = new ProgressBar(context);
        // In this stub the spinner only appears once a refresh starts, and it stays still at the
        // top. The library's progress circle is dragged into view and follows the finger during
        // the pull.
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bringChildToFront(spinner);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner) return getChildAt(i);
        }
        return null;
    }

    /** The edge the content cannot scroll past in the direction of a pull of dy, or null. */
    private SwipyRefreshLayoutDirection edge(float dy) {
        View content = content();
        if (content == null) return null;
        if (dy > 0 && !content.canScrollVertically(-1)) return SwipyRefreshLayoutDirection.TOP;
        if (dy < 0 && !content.canScrollVertically(1)) return SwipyRefreshLayoutDirection.BOTTOM;
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - downY;
            pulling = Math.abs(dy) > touchSlop && edge(dy) != null;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - downY;
                SwipyRefreshLayoutDirection direction = edge(dy);
                // In this stub, a pull from whichever edge the content has reached starts a
                // refresh. The library only refreshes from the edge chosen by its set direction
                // (TOP, BOTTOM or BOTH).
                if (Math.abs(dy) >= pullDistance && direction != null) {
                    setRefreshing(true);
                    if (listener != null) listener.onRefresh(direction);
                }
                pulling = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                return true;
            default:
                return true;
        }
    }
}
