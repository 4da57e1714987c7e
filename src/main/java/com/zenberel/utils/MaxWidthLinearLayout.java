/*
 * A LinearLayout that measures itself and its children normally, then changes only its own
 * reported size. For each dimension whose spec is not EXACTLY, the measured value is clamped to
 * the min and max bounds and then limited by the spec. The bounds are read only from the MaxWidth
 * styleable attributes at inflation. When no attribute is set, the MIN_VALUE and MAX_VALUE
 * defaults leave the measured size as it is.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.syvavex.base.R;

public class MaxWidthLinearLayout extends LinearLayout {

    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    private int minWidth = Integer.MIN_VALUE;
    private int minHeight = Integer.MIN_VALUE;

    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidth);

        maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidth_maxWidth, Integer.MAX_VALUE);
        maxHeight = a.getDimensionPixelSize(R.styleable.MaxWidth_maxHeight, Integer.MAX_VALUE);

        minWidth = a.getDimensionPixelSize(R.styleable.MaxWidth_minWidth, Integer.MIN_VALUE);
        minHeight = a.getDimensionPixelSize(R.styleable.MaxWidth_minHeight, Integer.MIN_VALUE);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured here against the original specs, so the clamping below changes the
        // layout's own size without measuring them again.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int childWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int childHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        int childWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int childHeightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        if (childWidthMode != MeasureSpec.EXACTLY) {
            int width = getMeasuredWidth();
            width = width < minWidth ? minWidth : width;
            width = width > maxWidth ? maxWidth : width;
            if (childWidthMode == MeasureSpec.UNSPECIFIED) {
                childWidthSize = width;
            } else {
                // Under AT_MOST the spec size still wins over minWidth. Example: measured 300,
                // minWidth 400 and spec AT_MOST 350 give 400 after clamping, then min(400, 350) =
                // 350.
                childWidthSize = Math.min(width, childWidthSize);
            }
        }

        if (childHeightMode != MeasureSpec.EXACTLY) {
            int height = getMeasuredHeight();
            height = height < minHeight ? minHeight : height;
            height = height > maxHeight ? maxHeight : height;

            if (childHeightMode == MeasureSpec.UNSPECIFIED) {
                childHeightSize = height;
            } else {
                childHeightSize = Math.min(height, childHeightSize);
            }
        }

        setMeasuredDimension(childWidthSize, childHeightSize);
    }
}
