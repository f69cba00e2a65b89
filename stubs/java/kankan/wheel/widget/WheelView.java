/*
 * Stand-in for android-wheel's WheelView (kankan.wheel.widget), written for this project from its callers; not the
 * library's code. A vertical LinearLayout (background wheel_bg) showing visibleItems rows of the adapter around the
 * current item, which sits in the middle row on the wheel_val highlight. A vertical drag moves the current item one
 * row per row height dragged, between the scrolling listeners' start and finish; a tap on a row makes it current.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;
import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {
    private WheelViewAdapter mAdapter;
    private int mCurrentItem;
    private int mVisibleItems = 5;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
    private float mLastY;
    private boolean mScrolling;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.wheel_bg);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        mAdapter = adapter;
        mCurrentItem = Math.max(0, Math.min(mCurrentItem, adapter.getItemsCount() - 1));
        rebuild();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        rebuild();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /** Clamped to the adapter's items; a change is told to the changing listeners. */
    public void setCurrentItem(int index) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        int old = mCurrentItem;
        // An out-of-range index is clamped to the first or last item here; android-wheel's
        // WheelView, when not cyclic, ignores such an index and keeps the current item.
        mCurrentItem = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
        if (mCurrentItem != old) {
            rebuild();
            for (OnWheelChangedListener listener : new ArrayList<>(mChangingListeners)) {
                listener.onChanged(this, old, mCurrentItem);
            }
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    private void rebuild() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        int first = mCurrentItem - mVisibleItems / 2;
        for (int i = first; i < first + mVisibleItems; i++) {
            View row = i >= 0 && i < mAdapter.getItemsCount() ? mAdapter.getItem(i, null, this)
                    : mAdapter.getEmptyItem(null, this);
            if (i == mCurrentItem) {
                row.setBackgroundResource(R.drawable.wheel_val);
            }
            addView(row);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || getChildCount() == 0) {
            return false;
        }
        float rowHeight = (float) getHeight() / getChildCount();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling && Math.abs(ev.getY() - mLastY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mScrolling = true;
                    for (OnWheelScrollListener listener : new ArrayList<>(mScrollingListeners)) {
                        listener.onScrollingStarted(this);
                    }
                }
                // The current item jumps a whole row at a time and stops when the finger lifts;
                // android-wheel's WheelView scrolls smoothly and keeps moving after a fling.
                int rows = mScrolling && rowHeight > 0 ? (int) ((mLastY - ev.getY()) / rowHeight) : 0;
                if (rows != 0) {
                    mLastY -= rows * rowHeight;
                    setCurrentItem(mCurrentItem + rows);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mScrolling) {
                    mScrolling = false;
                    for (OnWheelScrollListener listener : new ArrayList<>(mScrollingListeners)) {
                        listener.onScrollingFinished(this);
                    }
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && rowHeight > 0) {
                    setCurrentItem(mCurrentItem - mVisibleItems / 2 + (int) (ev.getY() / rowHeight));
                }
                break;
        }
        return true;
    }
}
