/*
 * RecyclerView decoration that draws a divider before chosen items and adds spacing at the start
 * and end of a linear list. getItemOffsets reserves room for each divider plus padding, and onDraw
 * paints the divider at the item end of that room; both ask shouldDivide per item. A holder
 * implementing Divisible decides for itself, and other holders follow showAll, which is false
 * unless set.
 */
package com.garlenix.abdurrahmanalussi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    /**
     * When true, adapter position 0 is treated as a header and the start spacing goes to position
     * 1.
     */
    private boolean headerEnabled;
    private boolean showAll;
    private int padding;
    private int spacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider is the theme's listDivider drawable, at index 0 of the one-attribute array.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager orientations are accepted; anything else throws.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        headerEnabled = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);
        int end = parent.getAdapter().getItemCount();

        int start = headerEnabled ? 1 : 0;
        int spaceStart = 0;
        int spaceEnd = 0;
        // Start spacing goes to the first content item and end spacing to the last; a list with
        // one content item gets only the start spacing because of the else.
        if (pos == start) {
            spaceStart = spacing;
        } else if (pos == end - 1) {
            spaceEnd = spacing;
        }

        // Position 0 never gets a divider. E.g. vertical, header enabled, padding and spacing 16,
        // divider height 2: a divided item at position 1 gets top offset 2 + 16 + 16 = 34, a
        // divided middle item 18.
        if (pos > 0 && shouldDivide(view, parent)) {
            int spaceBetween = spaceStart + padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + spaceBetween, 0, spaceEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth() + spaceBetween, 0, spaceEnd, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, spaceStart, 0, spaceEnd);
            } else {
                outRect.set(spaceStart, 0, spaceEnd, 0);
            }
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dSize = divider.getIntrinsicHeight();

            // Starts at child index 1, the second attached view, which after scrolling need not be
            // adapter position 1.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adds the item's animated translation, rounded by adding half a pixel, so the
                    // divider moves with animating items.
                    int offset = (int) (child.getTranslationY() + 0.5f);
                    // The divider ends where the item starts, in the gap its offsets reserve.
                    int top = child.getTop() - params.topMargin + offset - dSize;
                    int bottom = top + dSize;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dSize = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int offset = (int) (child.getTranslationX() + 0.5f);
                    // Mirror of the vertical case: the divider ends at the item's left edge,
                    // inside the leading gap getItemOffsets reserved.
                    int left = child.getLeft() - params.leftMargin + offset - dSize;
                    int right = left + dSize;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    private boolean shouldDivide(View childView, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(childView);
        if (holder instanceof Divisible) {
            return ((Divisible) holder).isDivided();
        }
        return showAll;
    }

    public interface Divisible {
        boolean isDivided();
    }
}
