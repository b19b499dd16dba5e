/*
 * A frame that lets its first child be dragged vertically through ViewDragHelper. On release the
 * child settles back to 0 or slides to plus or minus the layout height, based on velocity and
 * distance thresholds. The listener gets the position ratio on each move and every drag state
 * change. When the helper goes idle, it gets cancelled if the child is back at top 0 and closed
 * otherwise. locked turns off touch handling, and setting it aborts any drag in progress.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewGroupCompat;
import androidx.customview.widget.ViewDragHelper;

public class SwipeToCloseLayout extends FrameLayout {

    public interface SwipeListener {
        void onPositionChanged(float ratio);

        void onSwipeCancelled();

        void onSwipeClosed();

        void onDragStateChanged(int state);
    }

    /**
     * In dp; initDragHelper multiplies it by the screen density.
     */
    private int minFlingVelocity = 400;
    boolean locked;
    /**
     * Created in the field initializer, before the constructor body runs initDragHelper to
     * configure it.
     */
    private ViewDragHelper dragHelper = ViewDragHelper.create(this, new DragCallback());
    SwipeListener listener = null;
    /**
     * Compared directly with the release velocities from ViewDragHelper, which are in pixels per
     * second, so the default of 5 lets almost any vertical motion count as a fling.
     */
    float velocityThreshold = 5;
    /**
     * Fraction of the layout height the child must be dragged past to close without a qualifying
     * fling.
     */
    float distanceThreshold = 0.3f;

    public SwipeToCloseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initDragHelper();
    }

    private void initDragHelper() {
        float density = getResources().getDisplayMetrics().density;
        dragHelper.setMinVelocity(minFlingVelocity * density); //minFlingVelocity dp
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_TOP | ViewDragHelper.EDGE_BOTTOM);
        // With splitting off, a multi-touch gesture is not divided among several children.
        ViewGroupCompat.setMotionEventSplittingEnabled(this, false);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each frame advances the settle animation; posting another invalidate keeps computeScroll
        // running until the settle ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (locked) {
            return false;
        }

        boolean shouldIntercept2 = false;
        // Any exception from the helper is swallowed and treated as not intercepting.
        try {
            shouldIntercept2 = dragHelper.shouldInterceptTouchEvent(event);
            shouldIntercept2 =  shouldIntercept2 && !locked;
        } catch (Exception ignore) {
            //ignore
        }
        return shouldIntercept2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return false;
        }
        try {
            dragHelper.processTouchEvent(event);
        } catch (IllegalArgumentException ignore) {
            //ignore
            return false;
        }
        return true;
    }

    public void setIsLocked(boolean locked) {
        this.locked = locked;
        // Stops any drag or settle where it is, so a lock takes effect at once.
        dragHelper.abort();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            if (listener != null) {
                listener.onDragStateChanged(state);
                // State 0 is ViewDragHelper.STATE_IDLE. This needs a first child, and its top
                // decides between cancelled and closed.
                if (state == 0) {
                    if (getChildAt(0).getTop() == 0) {
                        listener.onSwipeCancelled();
                    } else {
                        listener.onSwipeClosed();
                    }
                }
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // 1 at rest, falling to 0 at a full height's travel; for example, height 1000 and top
            // -250 give 0.75.
            float ratio = 1 - Math.abs(top) / (float) getHeight();
            if (listener != null) {
                listener.onPositionChanged(ratio);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            int top = releasedChild.getTop();
            // With height 1000 and the 0.3 default, the distance threshold is 300px.
            int distanceThreshold2 = (int) (getHeight() * distanceThreshold);
            float absXvel = Math.abs(xvel);
            boolean afterVelocityThreshold = absXvel > velocityThreshold;
            int targetY = 0;
            int maxScrollY = getHeight();
            if (yvel > 0) {
                // A downward fling closes only if horizontal speed stays at or under the
                // threshold. For example, top 120, yvel 800, xvel 0 settles at 1000. The same
                // release with xvel 50 returns to 0, because 120 is under 300.
                if ((Math.abs(yvel) > velocityThreshold && !afterVelocityThreshold) || top > distanceThreshold2) {
                    targetY = maxScrollY;
                }
            } else if (yvel < 0) {
                if ((Math.abs(yvel) > velocityThreshold && !afterVelocityThreshold) || top < -distanceThreshold2) {
                    targetY = -maxScrollY;
                }
            } else { // no velocity on this axis
                if (top > distanceThreshold2) {
                    targetY = maxScrollY;
                } else if (top < -distanceThreshold2) {
                    targetY = -maxScrollY;
                }
            }
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), targetY);
            invalidate();
        }


        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the child within one layout height above or below its rest position.
            return clamp(top, -getHeight(), getHeight());
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getHeight();
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Any child may be captured; the listener logic reads only child 0.
            return true;
        }
    }

    public void setDistanceThreshold(float distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }

    public void setOnSwipeListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setVelocityThreshold(float velocityThreshold) {
        this.velocityThreshold = velocityThreshold;
    }
}
