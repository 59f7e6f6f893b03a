/*
 * Stand-in for the support library's SwipeRefreshLayout (not served by the registries reached
 * here): a layout holding its child list that calls its OnRefreshListener when the user pulls
 * down, and keeps the refreshing flag until setRefreshing(false).
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float PULL_DISTANCE_DP = 64;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY = -1;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && trackPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && (trackPull(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN);
    }

    /** Follows a drag and starts a refresh once it has gone far enough down. */
    private boolean trackPull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Refreshes even while the child can still scroll up; the library only starts once
                // the child is at its top.
                if (downY >= 0 && !refreshing
                        && ev.getY() - downY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
                    downY = -1;
                    refreshing = true;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                    return true;
                }
                return false;
            default:
                downY = -1;
                return false;
        }
    }
}
