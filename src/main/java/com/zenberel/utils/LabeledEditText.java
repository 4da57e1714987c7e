/*
 * Edit text that draws a fixed black text label in its own widened left padding, measured once in
 * the constructor. The label is drawn in window coordinates so that it stays in place however the
 * field's content is scrolled.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.syvavex.base.R;

public class LabeledEditText extends EditText {
	private String title;

	private TextPaint titlePaint;
	private StaticLayout titleLayout;
	private int textWidth;

	private int coordinates[] = new int[2];
	private Matrix identityMatrix = new Matrix();

	public LabeledEditText(Context context, AttributeSet attrs){
		super(context, attrs);

		TypedArray taArray = getContext().obtainStyledAttributes(attrs,	R.styleable.LabeledView);
		title = taArray.getString(R.styleable.LabeledView_android_title);
		if (title == null)
			title = "";
		taArray.recycle();

		if (this.isInEditMode())
			title = "Edit mode";
		
		titlePaint = new TextPaint();
		titlePaint.setAntiAlias(true);
		// The label uses a fixed 16 dp size and black colour, not the field's own text style.
		titlePaint.setTextSize(DIPConvertor.dptopx(16)); // Magic number
		titlePaint.setColor(getResources().getColor(android.R.color.black)); // Magic number

		// The extra 8 dp gives a gap between label and input; the same width is added to the left
		// padding below.
		textWidth = (int) titlePaint.measureText(title) + DIPConvertor.dptopx(8); // Magic number
		titleLayout = new StaticLayout(title, titlePaint, textWidth,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		
		this.setPadding(getPaddingLeft() + textWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();

		getLocationInWindow(coordinates);
		// Replacing the matrix with identity discards the translation and scroll offset applied
		// for this view, so the label is placed from the window position fetched above.
		canvas.setMatrix(identityMatrix);
		int centerY = getHeight();
		int textHeight = titleLayout.getHeight();
		// Vertically centred over the full view height, ignoring padding: a 48 px field with a 20
		// px label puts the label 14 px below the view's top.
		canvas.translate(coordinates[0] + getPaddingRight(),
				coordinates[1] + (centerY - textHeight) / 2);

		titleLayout.draw(canvas);

		canvas.restore();
	}
}
