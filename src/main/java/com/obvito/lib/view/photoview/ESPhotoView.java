package com.obvito.lib.view.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import com.obvito.lib.view.ESImageView;

/**
 * Zoomable image view. Pinch or double-tap zooms the picture between 1x and 3x, one finger pans
 * it while zoomed, and a single tap is reported to the {@link OnViewTapListener}. When the
 * picture is not zoomed, or is panned to its side edge, a horizontal drag is left to the parent
 * (for example a pager).
 */
public class ESPhotoView extends ESImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    private final Matrix zoomMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final RectF imageRect = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnViewTapListener onViewTapListener;

    public ESPhotoView(Context context) {
        super(context);
        initGestures(context);
    }

    public ESPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }

    private void initGestures(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                zoomMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                fixBounds();
                invalidate();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onViewTapListener != null) {
                    onViewTapListener.onViewTap(ESPhotoView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between fit and 2x, zooming around the tapped point.
                setScale(getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                int edge = fixBounds();
                invalidate();
                // Hands a single-finger horizontal drag to the parent when the picture cannot move
                // further that way.
                boolean horizontal = Math.abs(distanceX) >= Math.abs(distanceY);
                boolean blocked = getScale() <= MIN_SCALE || edge == EDGE_BOTH
                        || (edge == EDGE_LEFT && distanceX < 0) || (edge == EDGE_RIGHT && distanceX > 0);
                if (horizontal && blocked && e2.getPointerCount() < 2) {
                    disallowParentIntercept(false);
                }
                return true;
            }
        });
    }

    private static final int EDGE_NONE = 0;
    private static final int EDGE_LEFT = 1;
    private static final int EDGE_RIGHT = 2;
    private static final int EDGE_BOTH = 3;

    /**
     * Keeps the zoomed picture over the view: a picture narrower (shorter) than the view is
     * centred, a larger one may not leave a gap at its sides.
     *
     * @return which horizontal edge of the picture touches the view's edge
     */
    private int fixBounds() {
        getDisplayRect(imageRect);
        int width = getWidth();
        int height = getHeight();
        float dx = 0, dy = 0;
        int edge;
        if (imageRect.width() <= width) {
            dx = (width - imageRect.width()) / 2 - imageRect.left;
            edge = EDGE_BOTH;
        } else if (imageRect.left >= 0) {
            dx = -imageRect.left;
            edge = EDGE_LEFT;
        } else if (imageRect.right <= width) {
            dx = width - imageRect.right;
            edge = EDGE_RIGHT;
        } else {
            edge = EDGE_NONE;
        }
        if (imageRect.height() <= height) {
            dy = (height - imageRect.height()) / 2 - imageRect.top;
        } else if (imageRect.top > 0) {
            dy = -imageRect.top;
        } else if (imageRect.bottom < height) {
            dy = height - imageRect.bottom;
        }
        zoomMatrix.postTranslate(dx, dy);
        return edge;
    }

    /**
     * The picture's bounds on screen after zooming. Before an image is set, the whole view counts
     * as the picture.
     */
    private void getDisplayRect(RectF rect) {
        if (hasHierarchy()) {
            getHierarchy().getActualImageBounds(rect);
        } else {
            rect.setEmpty();
        }
        if (rect.isEmpty()) {
            rect.set(0, 0, getWidth(), getHeight());
        }
        zoomMatrix.mapRect(rect);
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    public float getScale() {
        zoomMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * 设置缩放比例，以视图中心为缩放中心
     */
    public void setScale(float scale) {
        setScale(scale, getWidth() / 2f, getHeight() / 2f);
    }

    private void setScale(float scale, float focusX, float focusY) {
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        float factor = target / getScale();
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        if (target == MIN_SCALE) {
            zoomMatrix.reset();
        } else {
            fixBounds();
        }
        invalidate();
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.onViewTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Keeps the gesture until onScroll decides the parent should have it.
            disallowParentIntercept(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public interface OnViewTapListener {
        /**
         * @param view the tapped photo view
         * @param x    tap position in the view
         * @param y    tap position in the view
         */
        void onViewTap(View view, float x, float y);
    }
}
