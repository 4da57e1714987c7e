/*
 * Button that draws a fixed text label inside its own enlarged left padding, while the button's
 * own text sits on the right. The label is measured and laid out once in the constructor and drawn
 * after the normal button content.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.syvavex.base.R;

/**
 * Labeled button widget.
 * */
public class LabeledButton extends Button {
	private String title;

	private TextPaint titlePaint;
	private StaticLayout titleLayout;
	private int textWidth;

	public LabeledButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Get the title value
		TypedArray taArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.LabeledView);
		title = taArray.getString(R.styleable.LabeledView_android_title);
		if (title == null)
			title = "";
		taArray.recycle();

		// In the layout editor a placeholder label is shown instead.
		if (this.isInEditMode())
			title = "Edit mode";

		titlePaint = new TextPaint();
		titlePaint.setAntiAlias(true);
		// The label takes the button's text size and current text colour as they stand at
		// construction.
		titlePaint.setTextSize(getTextSize());
		titlePaint.setColor(getCurrentTextColor());

		// Example: a label measuring 60 px on a density-2 screen gives 60 + 16 = 76 px, and the
		// layout wraps at that width.
		textWidth = (int) titlePaint.measureText(title) + DIPConvertor.dptopx(8);
		titleLayout = new StaticLayout(title, titlePaint, textWidth,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

		// Widening the left padding by the label width reserves that strip, so the button text
		// cannot run into the label.
		this.setPadding(getPaddingLeft() + textWidth, getPaddingTop(),
				getPaddingRight(), getPaddingBottom());
		this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();

		// Despite its name this is the content height; e.g. height 100 with padding 10 and 10
		// gives 80, and a 20 px label is drawn at (80 − 20) / 2 + 10 = 40.
		int centerY = getHeight() - getPaddingTop() - getPaddingBottom();
		int textHeight = titleLayout.getHeight();
		canvas.translate(getPaddingRight(),
				(centerY - textHeight) / 2 + getPaddingTop());

		titleLayout.draw(canvas);

		canvas.restore();
	}
}
