/*
 * Draws a clickable black banner with a ticket image on the left and two centred text lines that
 * take turns, each standing still for 5 seconds and then scrolling up by one banner height over
 * 600 ms. The text layouts are built in onSizeChanged from the width left beside the image, and
 * onDraw places them from the time since startAnimating. While animating, each draw posts another
 * redraw about 10 ms later on a main-thread handler; stopAnimating clears the flag and removes the
 * pending post. A click opens ticket purchase through MainHallActivity.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.R;
import com.zenberel.utils.DIPConvertor;

public class SyvaVexBanner extends View {

	private static final long ANIMATION_DURATION = 600;
	/**
	 * One cycle is 5600 ms: 5000 ms still, then 600 ms of scrolling.
	 */
	private static final long CYCLE_DURATION = 5000 + ANIMATION_DURATION;

	private Drawable ticket;

	private String topLine;
	private String bottomLine;
	private Paint backgroundPaint;
	private TextPaint textPaint;
	private Rect backgroundRect;
	private StaticLayout topLayout;
	private StaticLayout bottomLayout;

	private boolean animating;
	private long animationStartTime;

	/**
	 * Static, so all banners share one main-thread handler; removeCallbacks takes out only this
	 * view's runnable.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	private Runnable tickRunnable = new Runnable() {

		@Override
		public void run() {
			invalidate();
		}

	};

	public SyvaVexBanner(Context context) {
		this(context, null);
	}

	public SyvaVexBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		ticket = getResources().getDrawable(R.drawable.banner_ticket);
		ticket.setBounds(0, 0, ticket.getIntrinsicWidth(), ticket.getIntrinsicHeight());
		backgroundPaint = new Paint();
		backgroundPaint.setColor(getResources().getColor(android.R.color.black));

		textPaint = new TextPaint();
		textPaint.setColor(getResources().getColor(android.R.color.white));
		textPaint.setTextSize(DIPConvertor.dptopx(18));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setAntiAlias(true);

		topLine = getResources().getString(R.string.buy_tickets_banner_first_line);
		bottomLine = getResources().getString(R.string.buy_tickets_banner_second_line);

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainHallActivity.buyTickets(getContext());
			}
		});
	}

	private boolean isEven(long cycles) {
		return (cycles % 2) == 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == 0 || h == 0) {
			return;
		}

		// The text gets the width minus the image and 16dp, and onDraw moves it 8dp right of the
		// image, leaving 8dp on each side.
		int textLayoutWidth = w - ticket.getIntrinsicWidth() - DIPConvertor.dptopx(16);
		backgroundRect = new Rect(0, 0, w, h);
		topLayout = new StaticLayout(topLine, textPaint, textLayoutWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		bottomLayout = new StaticLayout(bottomLine, textPaint, textLayoutWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return;
		}

		canvas.drawRect(backgroundRect, backgroundPaint);
		ticket.draw(canvas);

		long timeFromStart = System.currentTimeMillis() - animationStartTime;
		// Example: at 8000 ms, cycles is 1 (odd), so the bottom line is in view and the top line
		// waits one height below; subTime is 2400, so there is no shift. At 11000 ms, subTime is
		// 5400 and shift is -round(height * 400 / 600), about two thirds of the height, so the
		// bottom line moves out while the top line comes up.
		long cycles = timeFromStart / CYCLE_DURATION;
		boolean inBottomAnimationState = isEven(cycles);
		long subTime = timeFromStart % CYCLE_DURATION;

		int shift = 0;
		if (subTime > 5000) {
			shift = -Math.round(height * ((subTime - 5000) / (float)ANIMATION_DURATION));
		}

		canvas.save();
		canvas.translate(ticket.getIntrinsicWidth() + DIPConvertor.dptopx(8), (inBottomAnimationState ? 0 : height) + (height - topLayout.getHeight())
				/ 2 + shift);
		topLayout.draw(canvas);
		canvas.restore();

		canvas.save();
		canvas.translate(ticket.getIntrinsicWidth() + DIPConvertor.dptopx(8), (inBottomAnimationState ? height : 0) + (height - bottomLayout.getHeight())
				/ 2 + shift);
		bottomLayout.draw(canvas);
		canvas.restore();

		// Each frame schedules the next one, so the loop runs until stopAnimating clears the flag.
		if (animating) {
			handler.postDelayed(tickRunnable, 10);
		}
	}

	public void startAnimating() {
		// The guard keeps a second call from resetting the clock or starting a second post loop.
		if (!animating) {
			animating = true;
			animationStartTime = System.currentTimeMillis();
			handler.post(tickRunnable);
		}
	}

	public void stopAnimating() {
		if (animating) {
			animating = false;
			handler.removeCallbacks(tickRunnable);
		}
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return DIPConvertor.dptopx(300);
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return DIPConvertor.dptopx(40);
	}

}
