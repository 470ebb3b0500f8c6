/*
 * A RecyclerView decoration that reserves space for, and draws, the theme's list divider before
 * each item whose view holder reports itself selected. Holders that do not implement Selectable
 * fall back to defaultSelected. getItemOffsets adds padding at the start of the first counted item
 * and the end of the last item, plus an extra gap before selected items past position 0. onDraw
 * paints the divider on that same set of items, since both methods use the position check and
 * isSelectable.
 */
package com.mivorio.dev794332.app934587;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders to decide, item by item, whether a divider goes before them.
     */
    public interface Selectable {
        boolean isSelected();
    }

    private Drawable divider;
    private int padding;
    private int defaultPadding;
    private int orientation;
    private boolean skipFirstItem;
    private boolean defaultSelected;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Only listDivider is requested, so it sits at index 0; the TypedArray is recycled right
        // after reading it.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = a.getDrawable(0);
        a.recycle();
        if(orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        else {
            this.orientation = orientation;
            this.skipFirstItem = true;
            // padding is applied at the two ends of the list, while defaultPadding is added before
            // every selected item; both start at the same dimension.
            this.defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
            this.padding = this.defaultPadding;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int start;
        int end;
        // With skipFirstItem set, the start padding goes on position 1 instead of 0. In a one-item
        // list, position 0 then misses this branch and gets the end padding from the next one.
        if (position == (this.skipFirstItem ? 1 : 0)) {
            start = this.padding;
            end = 0;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            end = this.padding;
            start = 0;
        } else {
            start = 0;
            end = 0;
        }
        // Position 0 never gets a divider gap, so onDraw must skip it too. Example, vertical:
        // padding 16, defaultPadding 16, divider height 2, position 1 with skipFirstItem gives a
        // top offset of 16 + 16 + 2 = 34.
        if (position > 0 && isSelectable(view, parent)) {
            start += defaultPadding;
            if (this.orientation == RecyclerView.VERTICAL) {
                outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
                start += this.divider.getIntrinsicHeight();
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
                start += this.divider.getIntrinsicWidth();
                outRect.set(start, 0, end, 0);
            }
        } else {
            if (this.orientation == RecyclerView.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int i;
        if(this.orientation == RecyclerView.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerHeight = this.divider.getIntrinsicHeight();
            // The item at list position 0 never has a divider drawn, as getItemOffsets leaves it no
            // gap; a scrolled list's first attached child may be any other item.
            for (i = 0; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && isSelectable(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Rounding the translation lets the divider follow items while they are
                    // animated.
                    int transY = (int) (child.getTranslationY() + 0.5F);
                    // The divider starts at the child's outer margin edge and extends
                    // dividerHeight down from there.
                    int top = child.getTop() - params.topMargin + transY;
                    int bottom = top + dividerHeight;
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dividerWidth = this.divider.getIntrinsicWidth();
            for (i = 0; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                // Same filter as getItemOffsets, so dividers only appear on items that were given
                // the extra start offset.
                if (parent.getChildLayoutPosition(child) > 0 && isSelectable(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int transX = (int) (child.getTranslationX() + 0.5F);
                    int left = child.getLeft() - params.leftMargin + transX;
                    int right = left + dividerWidth;
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(c);
                }
            }
        }

    }

    /**
     * Asks the child's view holder; this is called from both layout and drawing, so its answer
     * must stay stable between them.
     */
    private boolean isSelectable(View view, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof Selectable) {
            return ((Selectable) vh).isSelected();
        }
        return defaultSelected;
    }
}
