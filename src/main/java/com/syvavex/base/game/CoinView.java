/*
 * Plays a looping frame animation from drawables named coin_01, coin_02 and onward, moving one
 * frame every 200 ms while the view is attached. The constructor loads frames until a name has no
 * resource, a main-thread handler drives the loop, and the view sizes itself to the first frame.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CoinView extends View {

	private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	private int currentFrame;
	private List<Bitmap> frames;

	public CoinView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final String packageName = getContext().getPackageName();
		frames = new ArrayList<Bitmap>(8);
		// Loading stops at the first missing index, so frames must be numbered without gaps; at
		// least coin_01 must exist, because drawing and measuring index into the list.
		for (int i = 1;; ++i) {
			final String resourceName = String.format(Locale.US, "coin_%02d", i);
			final int id = getResources().getIdentifier(resourceName, "drawable", packageName);
			if (id == 0) {
				break;
			} else {
				final Bitmap frame = BitmapFactory.decodeResource(getResources(), id);
				frames.add(frame);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mainLoopHandler.postDelayed(changeFrame, 200);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mainLoopHandler.removeCallbacks(changeFrame);
	}

	private Runnable changeFrame = new Runnable() {

		@Override
		public void run() {
			// Wraps to frame 0 after the last one, e.g. with 8 frames, index 7 is followed by 0.
			currentFrame++;
			if (currentFrame == frames.size()) {
				currentFrame = 0;
			}
			invalidate();
			// Reposts itself, so the loop runs until onDetachedFromWindow removes the callback.
			mainLoopHandler.postDelayed(changeFrame, 200);
		}
	};

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(frames.get(currentFrame), 0, 0, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and takes the first frame's pixel size, which assumes
		// every frame shares that size.
		Bitmap any = frames.get(0);
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(any.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(any.getHeight(), MeasureSpec.EXACTLY));
	}

}
