package com.obvito.lib.ui.imagecropper.cropper.cropwindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.obvito.lib.ui.imagecropper.cropper.cropwindow.handle.Handle;
import com.obvito.lib.ui.imagecropper.cropper.util.HandleUtil;

/**
 * The crop window drawn over the image: the area outside it is dimmed, and its corners, sides and
 * centre can be dragged to resize or move it inside the image's bounds.
 */
public class CropOverlayView extends View {

    /**
     * Guidelines are hidden once either side of the crop window is shorter than this (px).
     */
    private static final float SHOW_GUIDELINES_LIMIT = 100;

    /**
     * Size of the crop window being edited. There is one crop screen at a time, so the guideline
     * check reads it statically.
     */
    private static float windowWidth, windowHeight;

    private final RectF bitmapRect = new RectF();
    private final RectF cropRect = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint surroundingPaint = new Paint();
    private float targetRadius;
    private float minSize;
    private float cornerLength;

    private boolean fixedAspectRatio = false;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;

    private Handle pressedHandle;
    private Pair<Float, Float> touchOffset;

    public CropOverlayView(Context context) {
        super(context);
        init(context);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        targetRadius = HandleUtil.getTargetRadius(context);
        minSize = dp(context, 40);
        cornerLength = dp(context, 20);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xAAFFFFFF);
        borderPaint.setStrokeWidth(dp(context, 2));
        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setColor(0xAAFFFFFF);
        guidelinePaint.setStrokeWidth(1);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStrokeWidth(dp(context, 4));
        surroundingPaint.setColor(0xB0000000);
    }

    private static float dp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Whether the guidelines (rule-of-thirds lines) are shown; they are hidden while the crop
     * window is too small for them.
     */
    public static boolean showGuidelines() {
        return windowWidth >= SHOW_GUIDELINES_LIMIT && windowHeight >= SHOW_GUIDELINES_LIMIT;
    }

    /**
     * Sets where the image is drawn, in view coordinates, and resets the crop window inside it.
     */
    public void setBitmapRect(RectF rect) {
        // A layout pass that leaves the image where it was keeps the user's window.
        if (bitmapRect.equals(rect)) {
            return;
        }
        bitmapRect.set(rect);
        resetCropWindow();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetCropWindow();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        if (fixedAspectRatio) {
            resetCropWindow();
        }
    }

    /**
     * The crop window in view coordinates.
     */
    public RectF getCropRect() {
        return new RectF(cropRect);
    }

    /**
     * A fixed ratio starts with the largest window of that ratio centred on the image; a free
     * window starts 10% inside each side of the image.
     */
    private void resetCropWindow() {
        if (bitmapRect.isEmpty()) {
            cropRect.setEmpty();
        } else if (fixedAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            float width = bitmapRect.width();
            float height = width / ratio;
            if (height > bitmapRect.height()) {
                height = bitmapRect.height();
                width = height * ratio;
            }
            cropRect.set(bitmapRect.centerX() - width / 2, bitmapRect.centerY() - height / 2,
                    bitmapRect.centerX() + width / 2, bitmapRect.centerY() + height / 2);
        } else {
            float insetX = bitmapRect.width() * 0.1f;
            float insetY = bitmapRect.height() * 0.1f;
            cropRect.set(bitmapRect.left + insetX, bitmapRect.top + insetY, bitmapRect.right - insetX, bitmapRect.bottom - insetY);
        }
        updateWindowSize();
        invalidate();
    }

    private void updateWindowSize() {
        windowWidth = cropRect.width();
        windowHeight = cropRect.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect.isEmpty()) {
            return;
        }
        float l = cropRect.left, t = cropRect.top, r = cropRect.right, b = cropRect.bottom;
        // Dims the image around the window: top, bottom, left and right bands.
        canvas.drawRect(bitmapRect.left, bitmapRect.top, bitmapRect.right, t, surroundingPaint);
        canvas.drawRect(bitmapRect.left, b, bitmapRect.right, bitmapRect.bottom, surroundingPaint);
        canvas.drawRect(bitmapRect.left, t, l, b, surroundingPaint);
        canvas.drawRect(r, t, bitmapRect.right, b, surroundingPaint);

        if (showGuidelines()) {
            float thirdW = cropRect.width() / 3;
            float thirdH = cropRect.height() / 3;
            canvas.drawLine(l + thirdW, t, l + thirdW, b, guidelinePaint);
            canvas.drawLine(r - thirdW, t, r - thirdW, b, guidelinePaint);
            canvas.drawLine(l, t + thirdH, r, t + thirdH, guidelinePaint);
            canvas.drawLine(l, b - thirdH, r, b - thirdH, guidelinePaint);
        }

        canvas.drawRect(cropRect, borderPaint);

        float c = cornerLength;
        canvas.drawLine(l, t, l + c, t, cornerPaint);
        canvas.drawLine(l, t, l, t + c, cornerPaint);
        canvas.drawLine(r, t, r - c, t, cornerPaint);
        canvas.drawLine(r, t, r, t + c, cornerPaint);
        canvas.drawLine(l, b, l + c, b, cornerPaint);
        canvas.drawLine(l, b, l, b - c, cornerPaint);
        canvas.drawLine(r, b, r - c, b, cornerPaint);
        canvas.drawLine(r, b, r, b - c, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || cropRect.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedHandle = HandleUtil.getPressedHandle(event.getX(), event.getY(),
                        cropRect.left, cropRect.top, cropRect.right, cropRect.bottom, targetRadius);
                if (pressedHandle == null) {
                    return false;
                }
                touchOffset = HandleUtil.getOffset(pressedHandle, event.getX(), event.getY(),
                        cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedHandle == null) {
                    return false;
                }
                moveHandle(pressedHandle, event.getX() + touchOffset.first, event.getY() + touchOffset.second);
                updateWindowSize();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedHandle == null) {
                    return false;
                }
                pressedHandle = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return pressedHandle != null;
        }
    }

    /**
     * Moves the grabbed handle to (x, y), keeping the window inside the image, no smaller than the
     * minimum size and, when fixed, at the aspect ratio.
     */
    private void moveHandle(Handle handle, float x, float y) {
        if (handle == Handle.CENTER) {
            float dx = x - cropRect.centerX();
            float dy = y - cropRect.centerY();
            dx = Math.max(bitmapRect.left - cropRect.left, Math.min(bitmapRect.right - cropRect.right, dx));
            dy = Math.max(bitmapRect.top - cropRect.top, Math.min(bitmapRect.bottom - cropRect.bottom, dy));
            cropRect.offset(dx, dy);
            return;
        }
        float minW = Math.min(minSize, bitmapRect.width());
        float minH = Math.min(minSize, bitmapRect.height());
        boolean moveLeft = handle == Handle.LEFT || handle == Handle.TOP_LEFT || handle == Handle.BOTTOM_LEFT;
        boolean moveRight = handle == Handle.RIGHT || handle == Handle.TOP_RIGHT || handle == Handle.BOTTOM_RIGHT;
        boolean moveTop = handle == Handle.TOP || handle == Handle.TOP_LEFT || handle == Handle.TOP_RIGHT;
        boolean moveBottom = handle == Handle.BOTTOM || handle == Handle.BOTTOM_LEFT || handle == Handle.BOTTOM_RIGHT;

        if (!fixedAspectRatio) {
            if (moveLeft) cropRect.left = clamp(x, bitmapRect.left, cropRect.right - minW);
            if (moveRight) cropRect.right = clamp(x, cropRect.left + minW, bitmapRect.right);
            if (moveTop) cropRect.top = clamp(y, bitmapRect.top, cropRect.bottom - minH);
            if (moveBottom) cropRect.bottom = clamp(y, cropRect.top + minH, bitmapRect.bottom);
            return;
        }

        float ratio = (float) aspectRatioX / aspectRatioY;
        // The side or corner opposite the handle stays where it is; a side handle keeps the
        // window centred on the other axis.
        float anchorX = moveLeft ? cropRect.right : cropRect.left;
        float anchorY = moveTop ? cropRect.bottom : cropRect.top;
        float maxW = moveLeft ? anchorX - bitmapRect.left : bitmapRect.right - anchorX;
        float maxH = moveTop ? anchorY - bitmapRect.top : bitmapRect.bottom - anchorY;
        float width, height;
        if (moveLeft || moveRight) {
            width = Math.abs(x - anchorX);
            if (!(moveTop || moveBottom)) {
                maxH = bitmapRect.height();
            } else {
                // A corner follows whichever side of the drag asks for the bigger window.
                width = Math.max(width, Math.abs(y - anchorY) * ratio);
            }
        } else {
            width = Math.abs(y - anchorY) * ratio;
            maxW = bitmapRect.width();
        }
        width = Math.min(width, Math.min(maxW, maxH * ratio));
        width = Math.max(width, Math.min(Math.max(minW, minH * ratio), Math.min(maxW, maxH * ratio)));
        height = width / ratio;

        float left, top;
        if (moveLeft) {
            left = anchorX - width;
        } else if (moveRight) {
            left = anchorX;
        } else {
            left = clamp(cropRect.centerX() - width / 2, bitmapRect.left, bitmapRect.right - width);
        }
        if (moveTop) {
            top = anchorY - height;
        } else if (moveBottom) {
            top = anchorY;
        } else {
            top = clamp(cropRect.centerY() - height / 2, bitmapRect.top, bitmapRect.bottom - height);
        }
        cropRect.set(left, top, left + width, top + height);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
