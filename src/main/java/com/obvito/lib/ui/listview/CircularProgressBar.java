/*
 * Draws a faint full ring as a track, then a gray round-capped arc over it whose length comes from
 * setSweepAngle, which clamps the value and requests a redraw; onDraw recomputes the arc bounds
 * from the current size and padding on every pass.
 */
package com.obvito.lib.ui.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as its sweep angle grows (0 to 360 degrees), used as
 * the pull progress of the list header.
 */
class CircularProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private float sweepAngle = 0;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Three dp converted to pixels by screen density, e.g. density 2 gives a 6 px stroke.
        float strokeWidth = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(0x22000000);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.GRAY);
    }

    /**
     * @param sweepAngle degrees of the ring to fill; values outside 0..360 are clamped
     */
    public void setSweepAngle(float sweepAngle) {
        // For example, 400 becomes 360 and -20 becomes 0.
        this.sweepAngle = Math.max(0, Math.min(360, sweepAngle));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the oval's edge, so insetting by half its width keeps it inside
        // the padding; a 6 px stroke insets 3 px.
        float inset = progressPaint.getStrokeWidth() / 2;
        arcRect.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(arcRect, trackPaint);
        if (sweepAngle > 0) {
            // Minus 90 degrees starts at the top, and a positive sweep runs clockwise on the
            // canvas.
            canvas.drawArc(arcRect, -90, sweepAngle, false, progressPaint);
        }
    }
}
