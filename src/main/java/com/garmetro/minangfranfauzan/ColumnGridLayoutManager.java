/*
 * Grid layout manager that, when DisplayUtils enables adaptive columns, adds columns until each is
 * about as wide as a column would be across the whole window. It holds the attached RecyclerView
 * weakly and recomputes the span count on attach. If the view has no width yet, it defers that
 * through a one-shot global layout listener. The spanCount field mirrors the last value given to
 * setSpanCount and is the base of each recompute.
 */
package com.garmetro.minangfranfauzan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a view alive; it is cleared on detach, and
     * computeSpanCount then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        // Zero width means the view is not laid out yet, so the listener repeats the computation
        // once layout is done.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.useAdaptiveColumns(context)) {
            int totalWidth = recyclerView.getWidth();
            int windowWidth = DisplayUtils.getWindowWidth(context);
            // Example: window 1080 and spanCount 2 give a desired width of 540. With a 1600-wide
            // view, 2 columns give 800 (diff 260), 3 give 533 (diff 7), and 4 give 400 (diff 140).
            // That exceeds the last diff, so the loop stops and returns 3.
            int desiredColWidth = windowWidth / spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            int lastDiff = Integer.MAX_VALUE;

            // Pick the span count whose column width comes closest to the desired width
            for (int i = 0; i < 9; i++) {
                int curSpanCount = spanCount + i;
                int calculatedColWidth = totalWidth / curSpanCount;

                int diff = Math.abs(calculatedColWidth - desiredColWidth);

                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestSpanCount = curSpanCount;
                } else if (diff > lastDiff) {
                    break;
                }

                lastDiff = diff;
            }

            return bestSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept so computeSpanCount starts from the count last applied.
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; removeGlobalOnLayoutListener
            // is the older name used below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Recomputes now that the view has a width and applies the result through the view's
            // own layout manager.
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
