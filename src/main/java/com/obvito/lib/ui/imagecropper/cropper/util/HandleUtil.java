/*
 * Works out which part of a crop rectangle a touch lands on, and how far the touch sits from that
 * part's exact point. getPressedHandle tests the four corners first, then the edges and the
 * interior. Whether the interior beats the edges depends on the static guideline flag read from
 * CropOverlayView. getOffset then gives the vector from the touch to the chosen handle's precise
 * location, so a drag can keep that gap. getTargetRadius supplies the hit tolerance in pixels.
 */
package com.obvito.lib.ui.imagecropper.cropper.util;

import android.content.Context;
import android.util.Pair;
import android.util.TypedValue;

import com.obvito.lib.ui.imagecropper.cropper.cropwindow.CropOverlayView;
import com.obvito.lib.ui.imagecropper.cropper.cropwindow.handle.Handle;

/**
 * 触点类型判定工具
 */
@SuppressWarnings({"WeakerAccess", "unused", "BooleanMethodIsAlwaysInverted", "RedundantSuppression"})
public class HandleUtil {

    /**
     * Calculates the offset of the touch point from the precise location of the specified handle.
     * <p>
     * Return the Float array offset; it's the offset vector that displaces the touch
     * press from the PRECISE location of the handle.  In other words, if the touch point is
     * straight above the handle by 20px, and 5px to the left, Array[x, y] = Array[5, 20].
     */
    public static Pair<Float, Float> getOffset(Handle pressedHandle, float touchX, float touchY, float edgeLeft, float edgeTop, float edgeRight, float edgeBottom) {
        // A null handle yields null rather than a zero pair, so callers must check before
        // unpacking.
        if (pressedHandle == null) return null;

        float offsetX, offsetY;

        // Each case subtracts the touch from the edge coordinates the handle controls. Edge
        // handles leave the other axis at 0 because they move only one dimension. Example:
        // TOP_LEFT with left 100 and top 50, touched at (95, 30), gives (5, 20).
        switch (pressedHandle) {
            case TOP_LEFT:
                offsetX = edgeLeft - touchX;
                offsetY = edgeTop - touchY;
                break;
            case TOP_RIGHT:
                offsetX = edgeRight - touchX;
                offsetY = edgeTop - touchY;
                break;
            case BOTTOM_LEFT:
                offsetX = edgeLeft - touchX;
                offsetY = edgeBottom - touchY;
                break;
            case BOTTOM_RIGHT:
                offsetX = edgeRight - touchX;
                offsetY = edgeBottom - touchY;
                break;
            case LEFT:
                offsetX = edgeLeft - touchX;
                offsetY = 0;
                break;
            case RIGHT:
                offsetX = edgeRight - touchX;
                offsetY = 0;
                break;
            case TOP:
                offsetX = 0;
                offsetY = edgeTop - touchY;
                break;
            case BOTTOM:
                offsetX = 0;
                offsetY = edgeBottom - touchY;
                break;
            // The centre handle is measured from the rectangle's midpoint. With left 0, right 200,
            // top 0 and bottom 100 the midpoint is (100, 50), so a touch at (90, 40) gives (10,
            // 10).
            case CENTER:
                float centerToolX = (edgeRight + edgeLeft) / 2;
                float centerToolY = (edgeTop + edgeBottom) / 2;
                offsetX = centerToolX - touchX;
                offsetY = centerToolY - touchY;
                break;
            // Any other enum constant gets a zero offset, so the touch point itself is used.
            default:
                offsetX = 0;
                offsetY = 0;
                break;
        }

        return new Pair<>(offsetX, offsetY);
    }

    /**
     * Gets the triggered Handle.
     */
    public static Handle getPressedHandle(float x, float y, float edgeLeft, float edgeTop, float edgeRight, float edgeBottom, float targetRadius) {
        // Corners are tested before edges, so a touch within the radius of both a corner and an
        // edge picks the corner. Each corner zone is a square of side 2 × targetRadius, not a
        // circle.
        if (isWithinCorner(x, y, edgeLeft, edgeTop, targetRadius)) {
            return Handle.TOP_LEFT;
        } else if (isWithinCorner(x, y, edgeRight, edgeTop, targetRadius)) {
            return Handle.TOP_RIGHT;
        } else if (isWithinCorner(x, y, edgeLeft, edgeBottom, targetRadius)) {
            return Handle.BOTTOM_LEFT;
        } else if (isWithinCorner(x, y, edgeRight, edgeBottom, targetRadius)) {
            return Handle.BOTTOM_RIGHT;
        } else if (isInsideRect(x, y, edgeLeft, edgeTop, edgeRight, edgeBottom) && isGuidelinesHidden()) {
            return Handle.CENTER;
        } else if (isOnHorizontalEdge(x, y, edgeLeft, edgeRight, edgeTop, targetRadius)) {
            return Handle.TOP;
        } else if (isOnHorizontalEdge(x, y, edgeLeft, edgeRight, edgeBottom, targetRadius)) {
            return Handle.BOTTOM;
        } else if (isOnVerticalEdge(x, y, edgeLeft, edgeTop, edgeBottom, targetRadius)) {
            return Handle.LEFT;
        } else if (isOnVerticalEdge(x, y, edgeRight, edgeTop, edgeBottom, targetRadius)) {
            return Handle.RIGHT;
        } else if (isInsideRect(x, y, edgeLeft, edgeTop, edgeRight, edgeBottom) && !isGuidelinesHidden()) {
            // is in the center
            return Handle.CENTER;
        } else {
            // looks like no handle is pressed
            return null;
        }
    }

    // Strict comparisons: a point lying exactly on an edge line does not count as inside.
    private static boolean isInsideRect(float x, float y, float edgeLeft, float edgeTop, float edgeRight, float edgeBottom) {
        return x > edgeLeft && x < edgeRight && y > edgeTop && y < edgeBottom;
    }

    private static boolean isGuidelinesHidden() {
        return !CropOverlayView.showGuidelines();
    }

    // x must lie strictly between the ends, and y may lie up to targetRadius on either side of the
    // edge line, so touches slightly outside the rectangle still hit.
    private static boolean isOnHorizontalEdge(float x, float y, float edgeLeft, float edgeRight, float edge, float targetRadius) {
        return x > edgeLeft && x < edgeRight && Math.abs(y - edge) <= targetRadius;
    }

    // Mirror of the horizontal test: x may be within targetRadius of the edge line, and y must be
    // strictly between top and bottom.
    private static boolean isOnVerticalEdge(float x, float y, float edge, float edgeTop, float edgeBottom, float targetRadius) {
        return Math.abs(x - edge) <= targetRadius && y > edgeTop && y < edgeBottom;
    }

    // Per-axis distance check, so a touch at (r, r) from the corner still counts.
    private static boolean isWithinCorner(float x, float y, float cornerX, float cornerY, float targetRadius) {
        return Math.abs(x - cornerX) <= targetRadius && Math.abs(y - cornerY) <= targetRadius;
    }

    /**
     * Touch target radius of 24dp, scaled for the display density.
     */
    public static float getTargetRadius(Context context) {
        // 24dp converted with the display density: 48px at density 2.0, 72px at 3.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                24,
                context.getResources().getDisplayMetrics());
    }
}
