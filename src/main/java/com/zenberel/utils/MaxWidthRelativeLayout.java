/*
 * A RelativeLayout that caps its measurement. The size part of each incoming measure spec is
 * lowered to maxWidth or maxHeight, read from the MaxWidth styleable attributes, before
 * RelativeLayout measures itself and its children with the spec's original mode. The caps default
 * to Integer.MAX_VALUE, so the Context-only constructor or missing attributes change nothing.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.syvavex.base.R;

public class MaxWidthRelativeLayout extends RelativeLayout {

    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    public MaxWidthRelativeLayout(Context context) {
        super(context);
    }

    public MaxWidthRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidth);

        maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidth_maxWidth, Integer.MAX_VALUE);
        maxHeight = a.getDimensionPixelSize(R.styleable.MaxWidth_maxHeight, Integer.MAX_VALUE);
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int childWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        // Example: a width spec of EXACTLY 1000 px with maxWidth 720 is passed on as EXACTLY 720.
        childWidthSize = childWidthSize > maxWidth ? maxWidth : childWidthSize;

        int childHeightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int childHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        childHeightSize = childHeightSize > maxHeight ? maxHeight : childHeightSize;
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(childWidthSize, childWidthMode), View.MeasureSpec.makeMeasureSpec(childHeightSize, childHeightMode));
    }
}
