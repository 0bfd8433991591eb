/*
 * Draws its text twice to give it an outline: first in the stroke color with a thickened
 * fill-and-stroke paint, then in the fill color with a plain fill paint on top, leaving a rim of
 * stroke color around each glyph.
 */
package com.obvito.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class ESRaisedTextView extends TextView {
    private int raisedFillColor = Color.WHITE;
    private int raisedStrokeColor = Color.BLACK;
    private int raisedStrokeWidth = 4;

    public ESRaisedTextView(Context context) {
        super(context);
    }

    public ESRaisedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setTextColor(raisedStrokeColor);
        TextPaint paint = getPaint();
        paint.setStrokeWidth(raisedStrokeWidth);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(raisedStrokeColor);
        paint.setColor(raisedFillColor);

        super.onDraw(canvas);

        // Resetting the style to FILL keeps the second pass at normal glyph width, so it covers
        // only the inside of the wider first pass and the rim stays visible.
        paint.setStyle(Paint.Style.FILL);
        setTextColor(raisedFillColor);
        super.onDraw(canvas);
    }

    public void setRaisedColor(int color, int strokeColor) {
        this.raisedFillColor = color;
        this.raisedStrokeColor = strokeColor;
    }

    public void setRaisedStrokeWidth(int width) {
        this.raisedStrokeWidth = width;
    }
}
