package com.garlenix.abdurrahmanalussi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// This subclass will remove the adapter when it is detached from the window.
// It will also ensure that the links between adapter-views and the adapter are
// broken (the internal references of the views to the adapter are cleared)
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The superclass detach runs first, then the adapter is dropped and any remaining views are
     * removed and recycled rather than kept for reuse.
     */
    @Override
    protected void     onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Replaces and detaches any descendants.
        swapAdapter(null, true);
    }

}
