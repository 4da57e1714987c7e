/*
 * Tracks where one card is drawn and animates it between placements. setPosition stores the target
 * at once; when animated it also creates an Animation that starts from wherever the card is
 * currently drawn. getDrawPosition interpolates that animation against System.nanoTime each time
 * it is polled, then drops it and notifies the listener once it has finished. Position keeps the
 * four rotated corner points, which are recomputed on every mutation and used for hit tests and
 * bounding boxes. The default card size is fixed once at class load from UIDimensions.
 */
package com.syvavex.ginrummy.game;

import android.graphics.PointF;
import android.graphics.RectF;

import com.syvavex.ginrummy.game.model.Card;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

public class CardView {
	public static final int DEFAULT_WIDTH;
	public static final int DEFAULT_HEIGHT;
	static {
		// The multiplier stays 1 except on two screen sizes. LARGE fits three 93 dp card heights
		// into the game zone, capped at 1.4: with density 1 and gameZoneHeight 300, 300/279 gives
		// about 1.075. XLARGE uses a fixed 1.8.
		float scaleMultiplier = 1.0f;
		switch(UIDimensions.screenSize) {
		case LARGE: scaleMultiplier = Math.min((float) UIDimensions.gameZoneHeight/(DIPConvertor.dptopx(93) * 3), 1.4f); break;
		case XLARGE: scaleMultiplier = 1.8f; break;
		}
		
		Log.d("Using cards scale: " + scaleMultiplier);
		// The dp value is rounded before conversion to pixels, so 69 * 1.4 = 96.6 becomes 97 dp.
		DEFAULT_WIDTH = DIPConvertor.dptopx(Math.round(69 * scaleMultiplier));
		DEFAULT_HEIGHT = DIPConvertor.dptopx(Math.round(93 * scaleMultiplier));
	}

	
	private boolean hidden;
	private Position position;	
	private Card card;
	private Animation animation;
	private AnimationListener animationListener;
	
	CardView(Card card) {
		this.card = card;
	}
	
	CardView(Card card, float x, float y, float angle) {
		this.card = card;
		this.position = new Position(x, y, angle);
	}
	
	CardView(Card card, Position position) {
		this.card = card;
		this.position = position;
	}

	public void setPosition(Position position) {
		setPosition(position, false, Animation.STANDARD_DURATION, 0);
	}
	
	public void setPosition(Position position, boolean animated) {
		setPosition(position, animated, Animation.STANDARD_DURATION, 0);
	}
	
	/**
	 * The stored position becomes the target immediately, so getPosition reports the destination
	 * while the card is still moving. A new animation starts from the point currently drawn, and
	 * the unelapsed part of a still-delayed running animation is added to the delay in ms. A
	 * non-animated call leaves any running animation in place, so drawing follows that animation
	 * until it ends.
	 */
	public void setPosition(Position position, boolean animated, long duration, long delay) {
		if (animated) {
			Position animationStart;
			if (animation != null) {
				animationStart = animation.getCurrentPosition();
				delay += Math.max(0, animation.startTime - System.nanoTime()) / 1000000;
			} else {
				animationStart = this.position;
			}
			animation = new Animation(animationStart, position, duration, delay);
		}
		this.position = position;
	}
	
	public boolean isAnimating() {
		return animation != null;
	}
	
	/**
	 * The listener fires from this call, on the first poll after endTime, and that same poll still
	 * returns the final interpolated position. If nothing polls, the animation is never cleared
	 * and isAnimating stays true.
	 */
	public Position getDrawPosition() {
		if (animation != null) {
			Position pos = animation.getCurrentPosition();
			if (animation.isFinished()) {
				animation = null;
				if (animationListener != null) {
					animationListener.onAnimationEnd();
				}
			}
			return pos;
		}
		
		return position;
	}
	
	public Position getPosition() {
		return position;
	}


	public void setCard(Card card) {
		this.card = card;
	}

	public Card getCard() {
		return card;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public AnimationListener getAnimationListener() {
		return animationListener;
	}
	
	public void setAnimationListener(AnimationListener animationListener) {
		this.animationListener = animationListener;
	}
	
	public String toString() {
		return "view:" + card.toString();
	}
	
	/**
	 * Moves linearly in position and size, and turns along the shorter way round.
	 */
	private static class Animation {
		public static final long STANDARD_DURATION = 300L;
		
		private final long startTime;
		private final long endTime;
		private final Position startPosition;
		private final Position endPosition;
		private final Position currentPosition;
		private float angleChange;


		public Animation(Position start, Position end) {
			this(start, end, STANDARD_DURATION, 0);
		}
		
		public Animation(Position start, Position end, long duration, long delay) {
			this.startPosition = start;
			this.endPosition = end;
			// Duration and delay are given in ms and stored as nanoTime instants.
			startTime = System.nanoTime() + delay * 1000000;
			endTime = startTime + duration * 1000000;
			currentPosition = new Position(start.x, start.y, start.angle);
			currentPosition.normalizeAngle();
			// This normalizes the caller's target Position object itself, not a copy.
			end.normalizeAngle();
			// Wrapping into [-180, 180] picks the short turn: start 350 and end 10 gives -340,
			// which becomes +20.
			angleChange = end.angle - currentPosition.angle; 
			if (angleChange > 180) angleChange -= 360;
			if (angleChange < -180) angleChange += 360;
		}
		
		public Position getCurrentPosition() {
			// The fraction is clamped to [0, 1], so during the delay the card stays at its start
			// and after endTime it sits at the end.
			float completionPercent = ((float)(System.nanoTime() - startTime)) / (endTime - startTime);
			if (completionPercent < 0) completionPercent = 0;
			if (completionPercent > 1) completionPercent = 1;
			this.currentPosition.x = endPosition.x * completionPercent + startPosition.x * (1 - completionPercent);
			this.currentPosition.y = endPosition.y * completionPercent + startPosition.y * (1 - completionPercent);
			this.currentPosition.w = endPosition.w * completionPercent + startPosition.w * (1 - completionPercent);
			this.currentPosition.h = endPosition.h * completionPercent + startPosition.h * (1 - completionPercent);
			// The angle can pass 360 (350 + 20 = 370), which is harmless because corners use sin
			// and cos.
			this.currentPosition.angle = startPosition.angle + completionPercent * angleChange;
			this.currentPosition.calculateCorners();
			return this.currentPosition;
		}
		
		public boolean isFinished() {
			return System.nanoTime() > endTime;
		}
	}
	
	/**
	 * x and y are the card centre, w and h its size, and angle is in degrees. bl, br, tl and tr
	 * are derived from these and refreshed by calculateCorners after every setter.
	 */
	public static class Position {
		private float x, y, w, h, angle;
		private PointF bl, br, tl, tr;

		public Position(float x, float y, float angle) {
			this.x = x;
			this.y = y;
			this.w = DEFAULT_WIDTH;
			this.h = DEFAULT_HEIGHT;
			this.angle = angle;
			calculateCorners();
		}
		
		public Position(float x, float y, float w, float h, float angle) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.angle = angle;
			calculateCorners();
		}
		
		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public float getW() {
			return w;
		}

		public float getH() {
			return h;
		}

		public float getAngle() {
			return angle;
		}
		
		public void move(float dx, float dy) {
			x += dx;
			y += dy;
			calculateCorners();
		}
		
		public void setPosition(float x, float y, float angle) {
			this.x = x;
			this.y = y;
			this.angle = angle;
			calculateCorners();
		}
		
		public void setPosition(float x, float y, float angle, float w, float h) {
			this.x = x;
			this.y = y;
			this.angle = angle;
			this.w = w;
			this.h = h;
			calculateCorners();
		}
		
		/**
		 * The corners are not recomputed here; they do not need to be, because a 360 degree shift
		 * leaves sin and cos unchanged.
		 */
		public void normalizeAngle() {
			while (angle < 0) angle += 360;
			while (angle >= 360) angle -= 360;
		}
		
		private void calculateCorners() {
			float sin = (float)Math.sin(Math.toRadians(getAngle()));
			float cos = (float)Math.cos(Math.toRadians(getAngle()));
			// Each corner is the offset (±w/2, ±h/2) from the centre, rotated by angle about the
			// centre, and the x - x and y - y terms cancel. The bottom corners use y + h/2. At
			// angle 0 with centre (100, 50), w 20 and h 30, bl is (90, 65) and tr is (110, 35).
			bl = new PointF(x + ((x - w / 2) - x) * cos - ((y + h / 2) - y) * sin, y + ((x - w / 2) - x) * sin + ((y + h / 2) - y) * cos);
			tl = new PointF(x + ((x - w / 2) - x) * cos - ((y - h / 2) - y) * sin, y + ((x - w / 2) - x) * sin + ((y - h / 2) - y) * cos);
			tr = new PointF(x + (w / 2 + x - x) * cos - (y - h / 2 - y) * sin, y + (w / 2 + x - x) * sin + (y - h / 2 - y) * cos);
			br = new PointF(x + (w / 2 + x - x) * cos - (y + h / 2 - y) * sin, y + (w / 2 + x - x) * sin + (y + h / 2 - y) * cos);
		}
		
		public PointF getBottomLeftCorner() {
			return bl;
		}

		public PointF getBottomRightCorner() {
			return br;
		}

		public PointF getTopLeftCorner() {
			return tl;
		}

		public PointF getTopRightCorner() {
			return tr;
		}

		/**
		 * Starting from Float.MAX_VALUE and -Float.MAX_VALUE means any finite input replaces the
		 * seed value.
		 */
		private float min(float... vars) {
			if (vars.length == 0) throw new IllegalArgumentException();
			float min = Float.MAX_VALUE;
			for (int i = 0; i < vars.length; i++) {
				if (vars[i] < min) {
					min = vars[i];
				}
			}
			return min;
		}

		private float max(float... vars) {
			if (vars.length == 0) throw new IllegalArgumentException();
			float max = -Float.MAX_VALUE;
			for (int i = 0; i < vars.length; i++) {
				if (vars[i] > max) {
					max = vars[i];
				}
			}
			return max;
		}

		/**
		 * The test uses the axis-aligned box around the rotated corners and strict comparisons, so
		 * edge points are outside. For a tilted card the box also includes areas near its corners.
		 */
		public boolean containsPoint(float x, float y) {
			return
					x > min(bl.x, br.x, tl.x, tr.x)
					&& x < max(bl.x, br.x, tl.x, tr.x)
					&& y < max(bl.y, br.y, tl.y, tr.y)
					&& y > min(bl.y, br.y, tl.y, tr.y);
		}

		public boolean containsPoint(PointF point) {
			return containsPoint(point.x, point.y);
		}

		/**
		 * top takes the largest y and bottom the smallest, so top >= bottom; CardsLayout.contains
		 * uses the same convention.
		 */
		public RectF getBoundingRect() {
			RectF rect = new RectF();
			rect.left = min(bl.x, br.x, tl.x, tr.x);
			rect.right = max(bl.x, br.x, tl.x, tr.x);
			rect.top = max(bl.y, br.y, tl.y, tr.y);
			rect.bottom = min(bl.y, br.y, tl.y, tr.y);
			return rect;
		}
		
		/**
		 * The corners are symmetric about (x, y), so this equals the stored centre up to float
		 * rounding.
		 */
		public PointF getCenter() {
			RectF rect = getBoundingRect();
			return new PointF((rect.left + rect.right)/2, (rect.top + rect.bottom)/2);
		}

		public String toString() {
			return "Position [x=" + getX() + ", y=" + getY() + ", w=" + getW() + ", h=" + getH() + ", angle=" + getAngle() + ", bl=" + bl.x + ", " + bl.y + ", br=" + br.x + ", " + br.y + ", tl=" + tl.x + ", " + tl.y + ", tr=" + tr.x + ", " + tr.y + "]";
		}
	}
}
