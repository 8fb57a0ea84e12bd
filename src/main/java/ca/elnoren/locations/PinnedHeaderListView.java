/*
 * Keeps an extra header view outside the adapter, measures and lays it out with the list, and
 * draws it after the rows so it sits on top. The adapter must implement PinnedHeaderAdapter. On
 * each layout, and whenever a caller passes the first visible position to configureHeaderView, the
 * adapter chooses the header's state, fills its title and gets an alpha, and the list shifts the
 * header up when it is being pushed. mHeaderViewVisible links that step to dispatchDraw and
 * getPinnedHeaderView.
 */
package ca.elnoren.locations;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that pins the header of the section at the top of the list, drawn over the rows.
 * The next section's first row pushes it up and fades it as it comes.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * The adapter says for a row at the top of the list how its section's header is pinned, and
     * puts that section's title in the header.
     */
    public interface PinnedHeaderAdapter {
        /**
         * Any state other than GONE and PUSHED_UP, VISIBLE included, puts the header at the top at
         * full alpha.
         */
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        int getPinnedHeaderState(int position);

        /**
         * alpha runs from 0 to MAX_ALPHA.
         */
        void configurePinnedHeader(View header, int position, int alpha);
    }

    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter mAdapter;
    private View mHeaderView;
    /**
     * Set only by configureHeaderView, so nothing is drawn before the first layout.
     */
    private boolean mHeaderViewVisible;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * requestLayout makes onMeasure measure the new header before it is placed.
     */
    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // An adapter that does not implement PinnedHeaderAdapter throws ClassCastException here. A
        // null adapter leaves mAdapter null, and then configureHeaderView does nothing.
        mAdapter = (PinnedHeaderAdapter) adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // Measured with the list's own specs, so the header can be as wide as the list.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeaderView != null) {
            // Placed at the top first; configureHeaderView may then move it up.
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Pins the header for the row at position, the first one shown: hidden, at the top, or
     * pushed up by the bottom of that row when it is the last of its section.
     */
    public void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }
        int y = 0;
        int alpha = MAX_ALPHA;
        switch (mAdapter.getPinnedHeaderState(position)) {
            case PinnedHeaderAdapter.PINNED_HEADER_GONE:
                mHeaderViewVisible = false;
                return;
            case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
                View firstView = getChildAt(0);
                // Shifts only while the first row's bottom is above the header's bottom. Example:
                // a header 40 px high over a row ending at 10 gives y = -30 and alpha = 255 * 10 /
                // 40 = 63, using integer division.
                if (firstView != null && firstView.getBottom() < mHeaderViewHeight) {
                    y = firstView.getBottom() - mHeaderViewHeight;
                    alpha = MAX_ALPHA * (mHeaderViewHeight + y) / mHeaderViewHeight;
                }
                break;
        }
        mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
        // Lays out again only when the offset changed.
        if (mHeaderView.getTop() != y) {
            mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
        }
        mHeaderViewVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the rows so the header covers them.
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    /** The pinned header when it shows, else null. */
    public View getPinnedHeaderView() {
        return mHeaderViewVisible ? mHeaderView : null;
    }
}
