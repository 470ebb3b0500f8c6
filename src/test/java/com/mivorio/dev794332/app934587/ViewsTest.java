package com.mivorio.dev794332.app934587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static AspectRatioImageView imageView(Context context, String constrain, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrain, constrain);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.ratioParent, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        view.setImageDrawable(d);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewSizesItselfByTheDrawableAndItsAxes() {
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView both = imageView(context, "width|height", null);
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView height = imageView(context, "height", null);
        height.measure(exactly(500), exactly(100));
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsRatioAncestor() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = imageView(context, "width", "0.5");
        ancestor.addView(view);
        view.measure(exactly(400), exactly(400));
        // Half the ancestor's 400 px wide box: the 200x100 drawable keeps its size.
        assertEquals(100, view.getMeasuredHeight());

        // In a window where no ancestor has the id, the walk ends at the top and nothing is capped.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView outside = imageView(activity, "width", "0.5");
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(outside);
        activity.getWindowManager().addView(frame, new WindowManager.LayoutParams());
        outside.measure(exactly(400), exactly(400));
        assertEquals(200, outside.getMeasuredHeight());
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        boolean selected;

        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isSelected() {
            return selected;
        }
    }

    private static RecyclerView showList(final boolean[] selected) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new Holder(row);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                holder.selected = selected[position];
            }

            @Override
            public int getItemCount() {
                return selected.length;
            }
        });
        activity.setContentView(list);
        list.measure(exactly(480), exactly(800));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static class RecordingDrawable extends Drawable {
        final List<Rect> drawn = new ArrayList<>();

        @Override
        public void draw(Canvas canvas) {
            drawn.add(new Rect(getBounds()));
        }

        @Override
        public int getIntrinsicHeight() {
            return 2;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    @Test
    public void dividerDecorationPadsTheEndsAndDrawsOnlyBeforeSelectedRows() throws Exception {
        RecyclerView list = showList(new boolean[]{true, false, true, false});
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(list.getContext(), null, RecyclerView.VERTICAL);
        Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        field.setAccessible(true);
        assertNotNull(field.get(decoration));
        RecordingDrawable divider = new RecordingDrawable();
        field.set(decoration, divider);
        int padding = list.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        Rect out = new Rect();
        // Row 0 is selected but is the first row: no padding, no divider gap.
        decoration.getItemOffsets(out, list.getChildAt(0), list, null);
        assertEquals(new Rect(0, 0, 0, 0), out);
        // Row 1 gets the leading padding.
        decoration.getItemOffsets(out, list.getChildAt(1), list, null);
        assertEquals(new Rect(0, padding, 0, 0), out);
        // Row 2 is selected: room for the gap and the divider.
        decoration.getItemOffsets(out, list.getChildAt(2), list, null);
        assertEquals(new Rect(0, padding + 2, 0, 0), out);
        // The last row gets the trailing padding.
        decoration.getItemOffsets(out, list.getChildAt(3), list, null);
        assertEquals(new Rect(0, 0, 0, padding), out);

        decoration.onDraw(new Canvas(), list, null);
        assertEquals(1, divider.drawn.size());
        assertEquals(list.getChildAt(2).getTop(), divider.drawn.get(0).top);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        RecyclerView list = showList(new boolean[]{false});
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
