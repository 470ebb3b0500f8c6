/*
 * An ImageView that, depending on styled attributes, forces its measured size to follow the
 * drawable's intrinsic aspect ratio along one or both axes. The constructor reads the attributes
 * once into final fields. onMeasure then takes the content area inside the padding, may shrink it
 * to a fraction of a chosen ancestor's size, and hands ImageView.onMeasure EXACTLY specs derived
 * from the drawable's proportions. With no drawable, or with no constrain bit set, measuring falls
 * through to plain ImageView behavior.
 */
package com.mivorio.dev794332.app934587;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * With only this flag, the width spec is passed through and the height is derived from it.
     * With both flags, the drawable is scaled to fit inside both the width and the height.
     */
    private final boolean constrainWidth;
    private final boolean constrainHeight;
    private final int ratioParentId;
    /**
     * The fractions of the ratioParent ancestor's size that cap the available width and height.
     * Both default to 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The constrain attribute is a bit set: bit 1 constrains width and bit 2 constrains height.
        // A value of 3 sets both; 0 leaves default ImageView measuring.
        constrainWidth = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 1) == 1;
        constrainHeight = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 2) == 2;
        // View.NO_ID means no ancestor cap. The ancestor walk is also skipped when both ratios
        // are 1.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Returns the TypedArray for reuse, so every attribute has to be read before this line.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The content size, which is the spec size minus padding. Results are padded back on
        // before they reach super.onMeasure.
        double constraintWidth = MeasureSpec.getSize(widthMeasureSpec)-paddingWidth;
        double constraintHeight = MeasureSpec.getSize(heightMeasureSpec)-paddingHeight;

        // Limit the available size to a fraction of the ancestor with the configured id
        if (ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // The walk ends at the top view, whose parent is the window's root and not a View.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId() == ratioParentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double maxWidth;
                        // A positive lp.width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so those fall back to the ancestor's last measured width.
                        // Example: lp.width 400, widthRatio 0.5 and 20 px of padding give maxWidth
                        // 180.
                        if (lp.width > 0) {
                            maxWidth = lp.width*widthRatio;
                            maxWidth -= paddingWidth;
                        }
                        else {
                            maxWidth = parent.getMeasuredWidth()*widthRatio;
                            maxWidth -= paddingWidth;
                        }

                        double maxHeight;
                        if (lp.height > 0) {
                            maxHeight = lp.height*heightRatio;
                            maxHeight -= paddingHeight;
                        }
                        else {
                            maxHeight = parent.getMeasuredHeight()*heightRatio;
                            maxHeight -= paddingHeight;
                        }

                        // The cap can only shrink the constraint, never enlarge it, and a
                        // non-positive cap is ignored.
                        if (maxWidth > 0 && constraintWidth > maxWidth) {
                            constraintWidth = maxWidth;
                        }
                        if (maxHeight > 0 && constraintHeight > maxHeight) {
                            constraintHeight = maxHeight;
                        }
                    }
                    // The walk stops at the first ancestor with the matching id, even when it has
                    // no layout params.
                    break;
                }

                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (constrainWidth && constrainHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // getIntrinsicWidth/Height return -1 for drawables without an intrinsic size.
                // Those cases keep the default measuring.
                if (w > 0 && h > 0) {
                    // Taking the smaller scale fits the whole drawable inside both limits.
                    // Example: content 300x300 and a 200x100 drawable give wr 1.5 and hr 3, so the
                    // ratio is 1.5 and the result is 300x150 plus padding. The +0.5 rounds to the
                    // nearest pixel.
                    double wr = Math.abs(constraintWidth / w);
                    double hr = Math.abs(constraintHeight / h);

                    double ratio = Math.min(wr, hr);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (w * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (h * ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (constrainWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // Example: a constraintWidth of 300 and a 200x100 drawable give a ratio of
                    // 1.5, so the height is set to EXACTLY 150 plus the vertical padding.
                    double ratio = constraintWidth / w;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicHeight() * ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (constrainHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // Mirrors the width-only case: the height spec passes through and the width is
                    // scaled by the same factor.
                    double ratio = constraintHeight / h;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicWidth() * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
