/*
 * ImageView that tints its drawable with a colour filter whose colour is picked from a
 * ColorStateList by the view's current drawable state. Attribute-based constructors read the tint
 * at creation, drawableStateChanged re-picks the colour for stateful lists, and the static setTint
 * swaps image and tint together.
 */
package com.garlenix.abdurrahmanalussi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colours with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * Reads no attributes, so the view stays untinted until setTint is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tint != null) {
            // Falls back to transparent when no state in the list matches, which under SRC_IN
            // makes the image invisible.
            final int tintColor = tint.getColorForState(
                    getDrawableState(), Color.TRANSPARENT);
            setColorFilter(tintColor, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context == null) {
            return;
        }
        try {
            TintTypedArray tintTypedArray =
                    TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            int resourceId = tintTypedArray.getResourceId(R.styleable.TintableImageView_tintColor, 0);
            // A resource reference is resolved through AppCompatResources; otherwise a literal
            // colour is read directly, and an unset attribute leaves tint null.
            tint = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId)
                    : tintTypedArray.getColorStateList(R.styleable.TintableImageView_tintColor);
            tintTypedArray.recycle();
            applyTint();
        } catch (Resources.NotFoundException ignored) {
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists can give a different colour after a state change, so others skip the
        // filter update.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }

    public static void setTint(TintableImageView item, int drawableRes, ColorStateList tint) {
        if (item != null) {
            if (drawableRes != 0) {
                item.setImageResource(drawableRes);
            } else {
                item.setImageDrawable(null);
            }
            // tintMode is reset to SRC_IN here, whatever it held before.
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            item.tint = tint;
            item.tintMode = mode;
            if (tint != null) {
                final int tintColor = tint.getColorForState(
                        item.getDrawableState(), Color.TRANSPARENT);
                item.setColorFilter(tintColor, mode);
                item.invalidate();
            } else {
                // A null tint removes any filter, showing the drawable in its own colours.
                item.clearColorFilter();
            }
        } else {
            throw new IllegalArgumentException("target tintableImageView is null");
        }
    }
}
