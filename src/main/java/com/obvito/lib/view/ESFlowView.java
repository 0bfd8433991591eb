/*
 * Places children left to right and wraps them onto a new line when the next one would pass the
 * width, like words in a paragraph. Attributes give the gap between children on a line, the gap
 * between lines and an optional line limit. onMeasure sums line widths and heights to size the
 * view, and onLayout repeats the same wrapping to place each child. Children past the line limit
 * are not placed.
 */
package com.obvito.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obvito.lib.appbase.R;

public class ESFlowView extends ViewGroup {
    private int lineMargin;
    private int wordMargin;
    /**
     * Zero or below means no line limit; the one-argument constructor leaves it at 0.
     */
    private int maxLines;

    public ESFlowView(Context context) {
        super(context);
    }

    public ESFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ESFlowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ESFlowView);
            lineMargin = a.getDimensionPixelOffset(R.styleable.ESFlowView_lineMargin, 0);
            wordMargin = a.getDimensionPixelOffset(R.styleable.ESFlowView_wordMargin, 0);
            maxLines = a.getDimensionPixelOffset(R.styleable.ESFlowView_maxLines, -1);
            a.recycle();
        }
    }

    /**
     * EXACTLY keeps the spec size; otherwise the content plus padding is used, clamped to the spec
     * size under AT_MOST, and the result is never below the suggested minimum. Example: AT_MOST
     * 300, content 250 and padding 10 + 10 give 270.
     */
    private int measureHeight(int measureSpec, int propertyHeight) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = specSize;
        if (specMode != MeasureSpec.EXACTLY) {
            result = getPaddingTop() + getPaddingBottom() + propertyHeight;
            // 测量required的size比可以使用的最大的size都大，以可以使用的最大的size为最终值
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return Math.max(result, getSuggestedMinimumHeight());
    }

    /**
     * Same rules as measureHeight with left and right padding; AT_MOST 100 with content 120 and no
     * padding gives 100.
     */
    private int measureWidth(int measureSpec, int propertyWidth) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = specSize;
        if (specMode != MeasureSpec.EXACTLY) {
            result = getPaddingLeft() + getPaddingRight() + propertyWidth;
            // 测量required的size比可以使用的最大的size都大，以可以使用的最大的size为最终值
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return Math.max(result, getSuggestedMinimumWidth());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cursorX = getPaddingLeft();
        int cursorY = getPaddingTop();

        // This is the view's own width including padding, which is why the wrap test adds the
        // right padding to the cursor.
        int availableWidth = r - l;
        int lineCount = 1;

        int lineHeight = 0;

        for (int i = 0, size = getChildCount(); i < size; i++) {
            View child = getChildAt(i);
            // Wraps when the child would end inside the right padding; reaching maxLines stops
            // placing the remaining children.
            if (availableWidth < cursorX + child.getMeasuredWidth() + getPaddingRight()) {
                if (maxLines > 0 && lineCount >= maxLines) {
                    break;
                }
                lineCount++;
                cursorX = getPaddingLeft();
                cursorY += lineHeight + lineMargin;
                lineHeight = 0;
            }
            child.layout(cursorX, cursorY, cursorX + child.getMeasuredWidth(), cursorY + child.getMeasuredHeight());

            cursorX += child.getMeasuredWidth() + wordMargin;

            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int lineWidth = 0;
        int height = 0;
        int lineHeight = 0;

        int count = getChildCount();
        // With width 100, no padding, wordMargin 10 and three children 40 wide, the first two fill
        // 40 + 10 + 40 + 10 = 100 and the third starts a second line, which matches where onLayout
        // puts it.
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int lineCount = 1;

        for (int j = 0; j < count; j++) {
            View child = getChildAt(j);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            if (lineWidth + child.getMeasuredWidth() > availableWidth) {
                if (maxLines > 0 && lineCount >= maxLines) {
                    break;
                }
                lineCount++;
                height += lineMargin + lineHeight;
                lineHeight = 0;

                width = Math.max(width, lineWidth);
                lineWidth = 0;
            }

            lineWidth += child.getMeasuredWidth();
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());

            // A gap follows every child except the last; if the gap alone overflows, the line is
            // closed here instead.
            if (j != count - 1) {
                if (lineWidth + wordMargin > availableWidth) {
                    if (maxLines > 0 && lineCount >= maxLines) {
                        break;
                    }
                    lineCount++;
                    height += lineMargin + lineHeight;
                    lineHeight = 0;

                    width = Math.max(width, lineWidth);
                    lineWidth = 0;
                } else {
                    lineWidth += wordMargin;
                }
            }
        }

        // The last line's height is never added inside the loop, so it is added here.
        height += lineHeight;
        width = Math.max(width, lineWidth);

        setMeasuredDimension(measureWidth(widthMeasureSpec, width), measureHeight(heightMeasureSpec, height));
    }
}
