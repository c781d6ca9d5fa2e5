/*
 * Swipe-to-refresh layout that stops intercepting touches once a drag is clearly horizontal,
 * leaving them to its children, while vertical pulls still reach SwipeRefreshLayout's own
 * handling.
 */
package com.bradania.bh.weather.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefresher extends SwipeRefreshLayout {
    private float downX, downY;
    private final int touchSlop;

    public CustomSwipeRefresher(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start point for later moves; the down event still falls through to super.
                downX = MotionEvent.obtain(event).getX();
                downY = MotionEvent.obtain(event).getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example with a slop of 8 px and a down at (100, 200): a move to (130, 210) gives
                // xDiff 30 and yDiff 10, so the method returns false; a move to (105, 240) gives
                // xDiff 5, below the slop, so super decides.
                float eventX = event.getX();
                float eventY = event.getY();
                float xDiff = Math.abs(eventX - downX);
                float yDiff = Math.abs(eventY - downY);
                // Mostly horizontal drags are not intercepted, so children receive them
                if (xDiff > touchSlop && xDiff > yDiff) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(event);
    }
}
