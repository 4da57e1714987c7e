/*
 * A row view that keeps a string item and shows it in its itemLabel text view.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;

public class StringListCell extends RelativeLayout {

	public StringListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	String item;
	TextView itemLabel;

    public String getItem() {
        return item;
    }

    /**
     * itemLabel is assigned in onFinishInflate, so this call needs inflation to have finished.
     */
    public void setItem(String item) {
        this.item = item;
        itemLabel.setText(item);
    }

    public TextView getTextView() {
		return itemLabel;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		itemLabel = (TextView) findViewById(R.id.itemLabel);
		// Forces opaque white text whatever color the layout sets.
		itemLabel.setTextColor(Color.argb(255, 255, 255, 255));
	}
}
