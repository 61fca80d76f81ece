/*
 * LinearLayout panel that loads a fade animation timed by its attributes and holds a listener that
 * hides the panel when an animation it observes ends. Its SavedState carries a visibility value
 * written to and read from a Parcel after the base view state.
 */
package com.garlenix.abdurrahmanalussi;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{

    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;
    /**
     * On end the panel becomes GONE, which also removes it from layout rather than only hiding it.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // fadeDuration in milliseconds, 300 when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);

    }

    static class SavedState extends View.BaseSavedState
    {
        int savedVisibility;

        private SavedState(Parcel in)
        {
            super(in);

            // Must read in the same order writeToParcel writes: base state first, then this int.
            savedVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);

            out.writeInt(savedVisibility);
        }

        /**
         * The Parcelable contract requires this static CREATOR to rebuild saved state from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>()
        {

            @Override
            public SavedState createFromParcel(Parcel source)
            {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }

        };
    }
}
