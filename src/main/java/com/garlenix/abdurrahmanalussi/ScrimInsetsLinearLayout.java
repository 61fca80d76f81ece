/*
 * Paints a scrim drawable over the system-window strips at the edges of a LinearLayout, above its
 * children, in the same way ScrimInsetsFrameLayout does for a FrameLayout. Insets arrive through
 * fitSystemWindows, which also enables drawing when a scrim exists. Attach and detach tie the
 * drawable's callback to the view.
 */
package com.garlenix.abdurrahmanalussi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
    /**
     * Null until fitSystemWindows runs, so no strip is painted before the insets are known.
     */
    private Rect insets;
    private Rect tempBounds = new Rect();
    private Drawable scrimDrawable;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Takes the scrim from the styleable and recycles the array at once. Drawing stays
     * off until fitSystemWindows runs.
     */
    private void initAttributes(final Context context, final AttributeSet attrs, int defStyle)
    {
        // Reads the ScrimInsetsFrameLayout styleable, so both layouts take the same
        // insetForeground attribute in XML; a null array leaves no scrim.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (typedArray == null)
        {
            return;
        }

        this.scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        this.setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas)
    {
        // super.draw runs first, so the strips lie over the children.
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if (this.insets != null && this.scrimDrawable != null)
        {
            int savedCount = canvas.save();
            // Translating by the scroll offset pins the strips to the visible edges.
            canvas.translate(this.getScrollX(), this.getScrollY());
            // For example, width 720, height 1280, top inset 48, bottom 96 and no side insets give
            // top (0,0,720,48) and bottom (0,1184,720,1280). The side strips (0,48,0,1184) and
            // (720,48,720,1184) are empty, and they start below the top strip so the corners are
            // not painted twice.
            this.tempBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            this.tempBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            this.tempBounds.set(0, this.insets.top, this.insets.left, height - this.insets
                    .bottom);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            this.tempBounds.set(width - this.insets.right, this.insets.top, width, height -
                    this.insets.bottom);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(savedCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect systemWindows)
    {
        // Copied rather than kept, so later changes to the passed rectangle do not reach it;
        // returning true tells the framework the insets were consumed.
        this.insets = new Rect(systemWindows);
        this.setWillNotDraw(this.scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null)
        {
            // Registered on attach and cleared on detach, so the drawable can invalidate this view
            // only while the view is in a window.
            this.scrimDrawable.setCallback(this);
        }

    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null)
        {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final OnInsetsCallback onInsetsCallback)
    {
        this.insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback
    {
    }
}
