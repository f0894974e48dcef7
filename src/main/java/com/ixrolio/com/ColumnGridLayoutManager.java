/*
 * Grid layout manager that, in portrait, raises the column count so each cell keeps roughly the
 * width it would have across the whole screen at the requested count. Attaching to a RecyclerView
 * stores a weak reference and recomputes the count. If the view has no width yet, a one-shot
 * global-layout listener recomputes once layout finishes. Detaching clears the reference, so the
 * requested count is used again.
 */
package com.ixrolio.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
        /**
         * Fires after the next layout pass and applies the span count computed from the width now
         * known, starting from the outer class's spanCount field.
         */
        protected final class GlobalLayoutSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {


                private RecyclerView recyclerView;


                public GlobalLayoutSpanListener(RecyclerView view) {
                        super();
                        this.recyclerView = view;
                }


                @SuppressWarnings("deprecation")
                @Override
                public final void onGlobalLayout() {
                        // The listener removes itself before recomputing so it runs only once;
                        // below Jelly Bean the older removal method is the one available.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
                }

        }


        /**
         * Weak so a detached view is not kept alive; it starts empty so computeSpanCount returns
         * the requested count until attach.
         */
        protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
        protected int spanCount;


        public ColumnGridLayoutManager(Context context, int spanCount) {
                super(context, spanCount);
        }


        /**
         * Records the count so recomputation on attach and after layout starts from the last value
         * set, including values computed by this class.
         */
        @Override
        public void setSpanCount(int spanCount) {
                super.setSpanCount(spanCount);
                this.spanCount = spanCount;
        }


        @Override
        public void onAttachedToWindow(RecyclerView view) {
                super.onAttachedToWindow(view);
                this.recyclerRef = new WeakReference<RecyclerView>(view);
                setSpanCount(computeSpanCount(spanCount));
        }


        @Override
        public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
                super.onDetachedFromWindow(view, recycler);
                this.recyclerRef = new WeakReference<RecyclerView>(null);
        }


        /**
         * Returns initialSpanCount unchanged when no view is attached, while the width is still
         * zero, or in landscape. In portrait it aims for an item width of screen width divided by
         * initialSpanCount, which must not be zero, and tries up to nine counts from
         * initialSpanCount upward.
         */
        protected final int computeSpanCount(int initialSpanCount) {
            int realSpanCount;

            RecyclerView recycler = this.recyclerRef.get();

            if (recycler == null) {
                realSpanCount = initialSpanCount;
            } else {
                if (recycler.getWidth() == 0) {
                    // width not known yet, recompute once laid out
                    recycler.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanListener(recycler));
                    realSpanCount = initialSpanCount;
                } else {
                    final Context context = recycler.getContext();
                    final boolean isPortrait = ScreenUtils.isPortrait(context);

                    if (isPortrait) {
                        final int width = recycler.getWidth();
                        final int IDEAL_ITEM_WIDTH = ScreenUtils.getScreenWidth(context) / initialSpanCount;

                        int mostIdeal = Integer.MAX_VALUE;

                        int idealSpanCount = initialSpanCount;
                        int lastSpanDifference = mostIdeal;

                        // Keeps the count with the smallest gap to the target and stops once the
                        // gap grows from the previous try. Example: screen 1080, view 1440,
                        // initial 3 gives target 360; 3 gives 480 (gap 120), 4 gives 360 (gap 0),
                        // 5 gives 288 (gap 72, larger), so the loop stops and 4 is used.
                        for (int i = 0; i < 9; i++) {
                            int currentSpanCount = initialSpanCount + i;
                            int currentItemWidth = width / currentSpanCount;
                            int currentSpanDifference = Math.abs(currentItemWidth - IDEAL_ITEM_WIDTH);

                            if (currentSpanDifference < mostIdeal) {
                                mostIdeal = currentSpanDifference;
                                idealSpanCount = currentSpanCount;
                            } else if (currentSpanDifference > lastSpanDifference) {
                                break;
                            }

                            lastSpanDifference = currentSpanDifference;
                        }

                        realSpanCount = idealSpanCount;
                    } else {
                        realSpanCount = initialSpanCount;
                    }
                }
            }

            return realSpanCount;
        }
}
