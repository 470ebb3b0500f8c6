/*
 * A LinearLayout that reads a slide duration from its styleable attributes, defaulting to 300, and
 * loads a fade animation when constructed. animationEndListener sets the panel to GONE once an
 * animation it is attached to finishes. SavedState carries one int through a Parcel after the base
 * view state.
 */
package com.mivorio.dev794332.app934587;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    /**
     * Only the end callback acts. It hides the panel so it takes no layout space after the
     * animation.
     */
    Animation.AnimationListener animationEndListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(final Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationStart(final Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the layout does not set slideDuration.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        int value;

        /**
         * Reads the int after the base state, the same order writeToParcel writes it, so the two
         * must change together.
         */
        SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState instances and arrays from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
