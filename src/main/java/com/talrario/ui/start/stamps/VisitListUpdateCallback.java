package com.talrario.ui.start.stamps;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards list diff events to the recycler's adapter and scrolls to changes that land outside the
 * fully visible rows, telling the listener first. The layout manager must be a
 * LinearLayoutManager.
 */
public class VisitListUpdateCallback implements ListUpdateCallback {

    StampsFragment.OnFullScreenReachedListener mActivityCallback;

    RecyclerView recycler;

    private int toolbarOffset = 0;
    public VisitListUpdateCallback(RecyclerView recyclerView, StampsFragment.OnFullScreenReachedListener activityCallback) {
        this.recycler = recyclerView;
        this.mActivityCallback = activityCallback;
    }


    @Override
    public void onChanged(int position, int count, Object payload) {
        recycler.getAdapter().notifyItemRangeChanged(position, count);
    }

    /**
     *  When new items are inserted, check if the insert position is currently visible.
     *  If yes, scroll to it only when it is the first or the last item.
     *  If no, notify that full screen is reached and scroll to the inserted items.
     * */
    @Override
    public void onInserted(int position, int count) {

        // Visibility is judged before the adapter is notified, so it uses the layout as it was
        // before the insert.
        if (isWithinScreen(position)) {
            recycler.getAdapter().notifyItemRangeInserted(position, count);
            if (position == 0 || position == recycler.getAdapter().getItemCount() - 1) {
                recycler.scrollToPosition(position);
            }
        } else {
            mActivityCallback.onEndReached();
            LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
            recycler.getAdapter().notifyItemRangeInserted(position, count);
            // If inserted items lie below currently visible items, scroll to the last inserted one
            if (position > layoutManager.findLastCompletelyVisibleItemPosition()) {
                recycler.scrollToPosition(position + count - 1);
            } else {
                // Inserted above the visible rows, so scroll to the first inserted one.
                recycler.scrollToPosition(position);
            }
        }
    }

    /**
     *  When an item was moved off screen, notify that full screen is reached and scroll to it.
     * */
    @Override
    public void onMoved(int fromPosition, int toPosition) {
        recycler.getAdapter().notifyItemMoved(fromPosition, toPosition);
        // A move to a visible row needs no scrolling.
        if (!isWithinScreen(toPosition)) {
            mActivityCallback.onEndReached();
            recycler.scrollToPosition(toPosition);
        }
    }

    @Override
    public void onRemoved(int position, int count) {
        recycler.getAdapter().notifyItemRangeRemoved(position, count);
    }

    /**
     * True when the position is among the fully visible rows, or when every row fits above the
     * toolbar. An empty adapter always counts as visible.
     */
    private boolean isWithinScreen(int position) {

        if (recycler.getAdapter().getItemCount() == 0) {
            return true; // No items in the recycler view
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
        layoutManager.requestLayout();
        int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();

        int recyclerViewHeight = recycler.getHeight();

        // Row height is read from the first child, so all rows are treated as equally tall. With
        // no child it stays 0.
        View itemView = recycler.getChildAt(0);
        int rowHeight = 0;
        if (itemView != null) {
            rowHeight = itemView.getHeight();
        }

        // Rows hidden by the toolbar don't count as visible
        int lastComplRow = lastCompletelyVisibleItemPosition - (rowHeight > 0 ? (toolbarOffset / rowHeight) : 0);

        // For example, 10 rows of 50 fit in height 800 with offset 120, since 500 <= 680.
        return (position >= firstCompletelyVisibleItemPosition && position <= lastComplRow)
                || (recycler.getAdapter().getItemCount() * rowHeight <= recyclerViewHeight - toolbarOffset);
    }

    public int getToolbarOffset() {
        return toolbarOffset;
    }

    public void setToolbarOffset(int toolbarOffset) {
        this.toolbarOffset = toolbarOffset;
    }

}
