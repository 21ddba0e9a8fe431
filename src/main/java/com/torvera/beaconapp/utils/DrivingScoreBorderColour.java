/*
 * Keeps one RingView per layout and adds coloured arcs to it. addBorderPortion finds or creates
 * that view, turns the width type into a stroke width in pixels and hands the arc over. The view
 * keeps a list of arcs, dropping any that an incoming arc overlaps, and redraws all of them on
 * each draw pass inside the largest centred square.
 */
package com.torvera.beaconapp.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvera.beaconapp.sdk.utils.Constants;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Draws the ring around a score in the given layout, one coloured arc (portion) at a time. Degrees
 * run clockwise from the top; a new portion replaces the ones it overlaps, so drawing a layout
 * again replaces its old arcs.
 */
public class DrivingScoreBorderColour {
    private RelativeLayout mLayout;

    public DrivingScoreBorderColour(RelativeLayout layout) {
        mLayout = layout;
    }

    /**
     * @param widthType 1 main score ring, 2 sub-score ring, 3 dashboard ring
     */
    public void addBorderPortion(Context context, int colour, int startDegree, int endDegree, int widthType) {
        // If several RingView children exist, the last one found is used; this method adds one
        // only when none is found.
        RingView ring = null;
        for (int i = 0; i < mLayout.getChildCount(); i++) {
            if (mLayout.getChildAt(i) instanceof RingView) {
                ring = (RingView) mLayout.getChildAt(i);
            }
        }
        if (ring == null) {
            ring = new RingView(context);
            // Added at index 0 so it is drawn beneath the layout's other children, and sized to
            // fill the layout so the ring follows its bounds.
            mLayout.addView(ring, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        float density = context.getResources().getDisplayMetrics().density;
        // SD_SIZE_MEDIUM gives 8 dp, SD_SIZE_SMALL 4 dp and any other type 10 dp, converted to
        // pixels; e.g. at density 2.0 medium is 16 px and the default is 20 px.
        int width = Math.round((widthType == Constants.SD_SIZE_MEDIUM ? 8 : widthType == Constants.SD_SIZE_SMALL ? 4 : 10) * density);
        ring.addPortion(colour, startDegree, endDegree, width);
    }

    private static class RingView extends View {
        private final ArrayList<int[]> mPortions = new ArrayList<>(); // colour, start, end, width
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mOval = new RectF();

        RingView(Context context) {
            super(context);
            mPaint.setStyle(Paint.Style.STROKE);
        }

        void addPortion(int colour, int start, int end, int width) {
            Iterator<int[]> it = mPortions.iterator();
            while (it.hasNext()) {
                int[] p = it.next();
                // Arcs count as half-open ranges, so 0–90 and 90–180 both stay, while adding
                // 90–270 removes an existing 0–120.
                if (start < p[2] && p[1] < end) {
                    it.remove();
                }
            }
            mPortions.add(new int[]{colour, start, end, width});
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float size = Math.min(getWidth(), getHeight());
            for (int[] p : mPortions) {
                float inset = p[3] / 2f;
                // Inset by half the stroke so the stroke, which is centred on the path, stays
                // inside the square; e.g. in a 200 × 300 view with a 20 px stroke the oval spans
                // 10,60 to 190,240.
                mOval.set((getWidth() - size) / 2 + inset, (getHeight() - size) / 2 + inset,
                        (getWidth() + size) / 2 - inset, (getHeight() + size) / 2 - inset);
                mPaint.setColor(p[0]);
                mPaint.setStrokeWidth(p[3]);
                // Canvas angles start at three o'clock, so 90 is subtracted to start at the top; a
                // positive sweep runs clockwise, e.g. 0–180 draws the right half from top to
                // bottom.
                canvas.drawArc(mOval, p[1] - 90, p[2] - p[1], false, mPaint);
            }
        }
    }
}
