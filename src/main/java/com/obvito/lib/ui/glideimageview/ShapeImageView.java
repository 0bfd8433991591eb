/*
 * ImageView that can draw its drawable clipped to a rounded rectangle or a circle, with an
 * optional border and a tinted overlay while it is pressed. Settings come from XML attributes at
 * construction, with the field initializers as defaults; later setters convert dp to px and
 * redraw. onDraw uses plain ImageView drawing when the shape is a rectangle with no border and no
 * radius. Otherwise it converts the drawable to a bitmap, masks it in an offscreen layer, then
 * strokes the border. onTouchEvent raises or clears the overlay paint's alpha, and onDraw paints
 * the overlay whenever pressedAlpha is above zero.
 */
package com.obvito.lib.ui.glideimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import androidx.annotation.ColorRes;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obvito.lib.ResourceIds;
import com.obvito.lib.ui.glideimageview.util.DisplayUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ShapeImageView extends ImageView {
    /**
     * Used for bitmaps rasterised from drawables that are not already bitmaps.
     */
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    private static final int SHAPE_CIRCLE = 1;

    /**
     * Shape of the view: rounded rectangle or circle.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShapeType {
        int SHAPE_RECTANGLE = 0;
        int SHAPE_CIRCLE = 1;
    }

    /**
     * ARGB black at alpha 0x1A (26 of 255, about 10 percent).
     */
    private int borderColor = 0x1A000000;
    private int borderWidth = 0;
    private int radius = 0;
    private int shapeType = 0;
    /**
     * Fraction from 0 to 1 that is multiplied by 255 on touch down; 0 disables both the touch
     * handling and the overlay.
     */
    private float pressedAlpha = 0;
    private int pressedColor = 0x1A000000;
    /**
     * Cached in onSizeChanged and used for the layer bounds, circle geometry and overlay.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Overlay paint; its alpha stays 0 except between a touch down and the next up or cancel.
     */
    private Paint paint;

    public ShapeImageView(Context context) {
        this(context, null);
    }

    public ShapeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShapeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.styleable.ShapeImageViewStyle);

            // XML dimensions arrive already in pixels, whereas setBorderWidth and setRadius take
            // dp.
            this.borderWidth = ta.getDimensionPixelOffset(ResourceIds.styleable.ShapeImageViewStyle_es_border_width, borderWidth);
            this.borderColor = ta.getColor(ResourceIds.styleable.ShapeImageViewStyle_es_border_color, borderColor);
            this.radius = ta.getDimensionPixelOffset(ResourceIds.styleable.ShapeImageViewStyle_es_radius, radius);
            this.pressedAlpha = ta.getFloat(ResourceIds.styleable.ShapeImageViewStyle_es_pressed_alpha, pressedAlpha);
            // XML values above 1 are clamped, e.g. 1.5 becomes 1, which gives alpha 255 on press.
            if (pressedAlpha > 1f) {
                pressedAlpha = 1f;
            }
            this.pressedColor = ta.getColor(ResourceIds.styleable.ShapeImageViewStyle_es_pressed_color, pressedColor);
            this.shapeType = ta.getInteger(ResourceIds.styleable.ShapeImageViewStyle_es_shape_type, shapeType);

            ta.recycle();
        }

        initPaint();
        setDrawingCacheEnabled(true);
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
    }

    private void initPaint() {
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressedColor);
        // setColor also sets alpha from the colour, so alpha is forced to 0 afterwards to keep the
        // overlay hidden until pressed.
        paint.setAlpha(0);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With nothing to shape or stroke, the standard ImageView drawing path is kept.
        if (shapeType == ShapeType.SHAPE_RECTANGLE && borderWidth == 0 && radius == 0) {
            super.onDraw(canvas);
        } else {
            Drawable drawable = getDrawable();
            // Returning here also skips the pressed overlay, so an empty shaped view shows no
            // press feedback.
            if (drawable == null) {
                return;
            }
            if (getWidth() == 0 || getHeight() == 0) {
                return;
            }

            Bitmap bitmap = drawableToBitmap(drawable);
            if (bitmap != null) {
                drawMaskedBitmap(canvas, bitmap);
            }
            drawBorder(canvas);
        }

        if (pressedAlpha > 0) {
            drawPressedOverlay(canvas);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    private void drawMaskedBitmap(Canvas canvas, Bitmap bitmap) {
        Paint mutablePaint = new Paint();
        mutablePaint.setColor(Color.WHITE);
        mutablePaint.setAntiAlias(true);
        // The offscreen layer makes SRC_IN composite only against the mask drawn into it; restore
        // then merges the result onto the canvas.
        canvas.saveLayer(0, 0, viewWidth, viewHeight, null, Canvas.ALL_SAVE_FLAG);
        if (shapeType == ShapeType.SHAPE_RECTANGLE) {
            // Inset by half the border using integer division, e.g. a border of 5 gives an inset
            // of 2, so the image edge sits under the stroke.
            canvas.drawRoundRect(new RectF(borderWidth / 2, borderWidth / 2, getWidth() - borderWidth / 2, getHeight() - borderWidth / 2), radius, radius, mutablePaint);
        } else {
            // Only the width sets the radius. For a width of 100 and a border of 4 the mask radius
            // is 46, and drawBorder strokes radius 48 with width 4, covering 46 to 50.
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, (viewWidth / 2) - borderWidth, mutablePaint);
        }
        // SRC_IN keeps the bitmap's pixels only where the mask is opaque.
        mutablePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Each axis is scaled separately to fill the view, ignoring scaleType; e.g. a 200x100
        // bitmap in a 100x100 view gives scaleX 0.5 and scaleY 1.
        float scaleX = (float) getWidth() / bitmap.getWidth();
        float scaleY = (float) getHeight() / bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        // A new scaled bitmap is built on every draw.
        Bitmap scaleBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        canvas.drawBitmap(scaleBitmap, 0, 0, mutablePaint);
        canvas.restore();
    }

    private void drawBorder(Canvas canvas) {
        if (borderWidth > 0) {
            Paint paint = new Paint();
            paint.setStrokeWidth(borderWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            paint.setAntiAlias(true);
            if (shapeType == ShapeType.SHAPE_RECTANGLE) {
                canvas.drawRoundRect(new RectF(borderWidth / 2, borderWidth / 2, getWidth() - borderWidth / 2, getHeight() - borderWidth / 2), radius, radius, paint);
            } else {
                canvas.drawCircle(viewWidth / 2, viewHeight / 2, (viewWidth - borderWidth) / 2, paint);
            }
        }
    }

    private void drawPressedOverlay(Canvas canvas) {
        if (shapeType == ShapeType.SHAPE_RECTANGLE) {
            // Inset by 1px on every side, with the same corner radius as the image.
            canvas.drawRoundRect(new RectF(1, 1, viewWidth - 1, viewHeight - 1), radius, radius, paint);
        } else {
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2, paint);
        }
    }

    public void setBorderColor(@ColorRes int borderColor) {
        // Takes a colour resource id and resolves it to a colour value.
        this.borderColor = getResources().getColor(borderColor);
        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        // The argument is in dp; e.g. 2 dp becomes 2 times the display density in pixels.
        this.borderWidth = DisplayUtil.dipToPx(getContext(), borderWidth);
        invalidate();
    }

    public void setPressedAlpha(float alpha) {
        // No invalidate and no clamping; the value takes effect on the next touch.
        this.pressedAlpha = alpha;
    }

    public void setPressedColor(@ColorRes int pressedColor) {
        this.pressedColor = getResources().getColor(pressedColor);
        paint.setColor(this.pressedColor);
        // setColor replaced the alpha, so it is reset to 0 to keep the overlay hidden.
        paint.setAlpha(0);
        invalidate();
    }

    public void setRadius(int radius) {
        this.radius = DisplayUtil.dipToPx(getContext(), radius);
        invalidate();
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pressedAlpha > 0) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // e.g. pressedAlpha 0.2 gives (int) 51.
                    paint.setAlpha((int) (255 * pressedAlpha));
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves keep the current overlay state, so it stays visible while the finger
                    // slides.
                    break;
                case MotionEvent.ACTION_UP:
                    paint.setAlpha(0);
                    invalidate();
                    break;
                default:
                    // Cancel and any other action clear the overlay, as up does.
                    paint.setAlpha(0);
                    invalidate();
                    break;
            }
        }

        // Always passed on to ImageView, so click handling keeps working whether or not the
        // overlay is enabled.
        return super.onTouchEvent(event);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        try {
            if (drawable instanceof BitmapDrawable) {
                // The drawable's own bitmap is used directly, without rasterising.
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                if (drawable instanceof ColorDrawable) {
                    // A single pixel is enough for a flat colour, since drawMaskedBitmap stretches
                    // it to the view size.
                    bitmap = Bitmap.createBitmap(1, 1, BITMAP_CONFIG);
                } else {
                    // Drawables without an intrinsic size (a non-positive value) fall back to the
                    // view's current width or height.
                    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth(),
                            drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight(), BITMAP_CONFIG);
                }
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        } catch (OutOfMemoryError e) {
            // If allocation fails, a null bitmap is returned; onDraw then skips the masked image
            // but still strokes the border.
            e.printStackTrace();
        }

        return bitmap;
    }
}
