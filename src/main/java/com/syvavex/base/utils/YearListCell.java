/*
 * A row view that keeps a year and shows it as text in its yearLabel view.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;

public class YearListCell extends RelativeLayout {

	public YearListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
        // Integer.toString unboxes the year, so a null year throws NullPointerException, and the
        // label exists only after onFinishInflate.
        yearLabel.setText(Integer.toString(this.year));
    }

    Integer year;
	TextView yearLabel;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		yearLabel = (TextView) findViewById(R.id.yearLabel);
		// Forces opaque white text whatever color the layout sets.
		yearLabel.setTextColor(Color.argb(255, 255, 255, 255));
	}
}
