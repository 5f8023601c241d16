package com.fenlavo.emoba.delegates;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Endless scrolling for a ListView: asks for the next page when the last rows come within
 * visibleThreshold of the screen. Pages count from 1; the first page is the one already loaded,
 * so the first call asks for page 2.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    // True while a page is awaited; the first rows to arrive count as page 1.
    private boolean loading = true;

    public InfiniteScrollListener() {
    }

    public InfiniteScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the adapter's rows count: a ListView's total includes its header and footer views.
        if (view instanceof ListView)
            totalItemCount -= ((ListView) view).getHeaderViewsCount() + ((ListView) view).getFooterViewsCount();
        // The list shrank: it was cleared (wait for page 1) or refreshed (page 1 is in).
        if (totalItemCount < previousTotalItemCount) {
            previousTotalItemCount = totalItemCount;
            currentPage = totalItemCount == 0 ? 0 : 1;
            loading = totalItemCount == 0;
        }
        // New rows arrived: the awaited page is in.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        } else if (totalItemCount > previousTotalItemCount) {
            // Rows that replaced the list while no page was awaited (the first page in place of
            // placeholders) are no page of their own.
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads the given page.
     * @return true if a page load was started, false if there is nothing more to load
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
