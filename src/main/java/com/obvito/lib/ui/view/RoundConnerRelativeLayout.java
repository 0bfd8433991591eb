/*
 * Gives a RelativeLayout a rounded-corner look from four XML attributes: corner radius, fill
 * color, stroke width and stroke color. After the superclass draws, onDraw fills the four corner
 * wedges that lie outside the rounded outline. It then strokes that outline while clipped to its
 * inside. Nothing custom is drawn while the radius is zero or less.
 */
package com.obvito.lib.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obvito.lib.R;

public class RoundConnerRelativeLayout extends RelativeLayout
{
    private int cornerRadius = 0; // 圆角的大小
    private int strokeWidth = 0; // 边框的宽度
    private int strokeColor = 0xff000000; // 边框颜色
    private int fillColor = 0xffffffff; // 填充颜色,默认白色

    /**
     * This constructor skips initAttributes, so the radius stays 0 and onDraw returns right after
     * the superclass draw.
     */
    public RoundConnerRelativeLayout(Context context) {
        super(context);
    }

    public RoundConnerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public RoundConnerRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // Each value is read by raw index into the ImageViewStyle styleable, so each index must
        // match that array's declaration order. Any attribute left unset keeps the field's
        // default.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ImageViewStyle);
        cornerRadius = array.getDimensionPixelOffset(1,cornerRadius);
        fillColor = array.getColor(0,fillColor);
        strokeWidth = array.getDimensionPixelOffset(6,strokeWidth);
        strokeColor = array.getColor(5,strokeColor);
        array.recycle();
        // A ViewGroup skips onDraw unless told to draw, so without this the fill and stroke
        // would show only under a background.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(cornerRadius<=0) return;

        int w = getWidth();
        int h = getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL); //设置填满
        paint.setColor(fillColor);

        // Builds four separate subpaths, one per corner. Each runs from an edge point along a
        // quarter arc and then to the corner point. Filling closes each subpath back to its start,
        // so only the wedge between the arc and the corner is painted. Example with w=200, h=100,
        // radius 10: the top-right oval is (180,0,200,20), the arc runs from (190,0) to (200,10),
        // and the wedge ends at (200,0).
        Path path = new Path();
        //setColor
        path.moveTo(w - cornerRadius, 0); // 此点为多边形的起点
        path.arcTo(new RectF(w - cornerRadius *2, 0 , w, cornerRadius *2), 270.0f, 90.0f);
        path.lineTo(w, 0);
        path.moveTo(w, h - cornerRadius);
        path.arcTo(new RectF(w - cornerRadius *2, h - cornerRadius *2, w,h),0, 90.0f);
        path.lineTo(w, h);
        path.moveTo(cornerRadius, h);
        path.arcTo(new RectF( 0,h - cornerRadius *2, cornerRadius *2, h),90, 90.0f);
        path.lineTo(0, h);
        path.moveTo(0, cornerRadius);
        path.arcTo(new RectF(0, 0, cornerRadius *2,cornerRadius *2),180,90.0f);
        path.lineTo(0, 0);
        canvas.drawPath(path, paint);

        //setStroke
        Path path2 = new Path();
        // Builds one closed rounded-rectangle outline: straight edges joined by the same four
        // quarter arcs, going clockwise from the top-left.
        path2.moveTo(cornerRadius, 0);
        path2.lineTo(w - cornerRadius, 0); // 上
        path2.arcTo(new RectF(w - cornerRadius*2, 0, w, cornerRadius*2), 270.0f, 90.0f);
        path2.lineTo(w, h - cornerRadius); //右
        path2.arcTo(new RectF(w - cornerRadius*2, h - cornerRadius*2, w, h),0,90.0f);
        path2.lineTo(cornerRadius, h);  //底
        path2.arcTo(new RectF(0,h - cornerRadius*2,cornerRadius*2, h),90, 90.0f);
        path2.lineTo(0, cornerRadius); //左
        path2.arcTo(new RectF(0, 0, cornerRadius*2,cornerRadius*2),180,90.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        // Clipping to the outline hides the outer half of the stroke, so about strokeWidth/2
        // pixels show inside the edge. No save/restore surrounds this call, so the clip stays on
        // the canvas after this method returns.
        canvas.clipPath(path2);
        canvas.drawPath(path2,paint);
    }

}
