/*
 * Draws a pegboard of 120 holes in four columns of 30, with a red and a black pin pair that
 * leapfrog as points are added, plus a label with each side's total. The constructor builds the
 * board texture and measures its holes, and every pin placement then goes through scoreToIndex,
 * getPointCoordinates and getPointFrame using those measurements. increaseScore queues increments,
 * and animateNextIncrease moves an active pin to the new total. The active sprite calls
 * onAnimationEnd from inside render when it lands, which shifts the scores and starts the next
 * queued increment, so render must keep being called while isAnimating is true.
 */
package com.syvavex.ginrummy.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Pair;

import com.syvavex.base.BaseApplication;
import com.syvavex.ginrummy.R;
import com.syvavex.ginrummy.game.model.Side;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class ScoreBoard implements AnimationListener {
	
	private Sprite background;
	
	private Sprite redPinActive;
	
	private Sprite redPinInactive;
	
	private Sprite blackPinActive;
	
	private Sprite blackPinInactive;
	
	/**
	 * Each side keeps its current total and the total before it; the latter marks the back pin's
	 * hole, and 0 (SCORE_NOT_SET) leaves a pin undrawn.
	 */
	private int previousRedScore = 0;
	
	private int redScore = 0;
	
	private int previousBlackScore = 0;
	
	private int blackScore = 0;
	
	private RectF frame;
	
	//widths & heights
	//all in pixels
	private int bw, bh, pw, ph, pfh;
	//margins: left, center, right
	private int mhl, mhc, mhr;
	
	/**
	 * Extra pixel gap after every fifth row of holes, chosen in createBackgroundTexture by screen
	 * size class.
	 */
	private int vertSpacing;
	
	private GLTextView bottomScore;
	
	private GLTextView topScore;
	
	public static final int SCORE_NOT_SET = 0;
	
	/**
	 * Set when the last queued move ends and cleared by render, so isAnimating stays true for one
	 * more frame after the pin lands.
	 */
	private boolean needsRerender = false;
	
	/**
	 * Pending (side, points) increments; the head is the one being animated and is removed only in
	 * onAnimationEnd.
	 */
	private LinkedList<Pair<Side, Integer>> increase = new LinkedList<Pair<Side, Integer>>();
	
	private AnimationListener animationListener;
	
	private int pinW, pinH, pinOffsetX, pinOffsetY;
	
	public ScoreBoard(GL10 gl) {
		// The background must be built first: createBackgroundTexture fills bw, bh, pw, ph, pfh,
		// vertSpacing and the margins that all later pin placement reads.
		background = new Sprite(gl, createBackgroundTexture(), false, false);
		redPinActive = new Sprite(gl, 
				getBitmap(com.syvavex.ginrummy.R.drawable.pin_red_active), false, false);
		redPinInactive = new Sprite(gl, 
				getBitmap(com.syvavex.ginrummy.R.drawable.pin_red_passive), false, false);
		blackPinActive = new Sprite(gl, 
				getBitmap(com.syvavex.ginrummy.R.drawable.pin_black_active), false, false);
		blackPinInactive = new Sprite(gl, 
				getBitmap(com.syvavex.ginrummy.R.drawable.pin_black_passive), false, false);
		
		bottomScore = new GLTextView();
		bottomScore.getTextPaint().setColor(getResources().getColor(R.color.text_white));
		bottomScore.getTextPaint().setTextSize(DIPConvertor.dptopx(12));
		topScore = new GLTextView();
		topScore.getTextPaint().setColor(getResources().getColor(R.color.text_white));
		topScore.getTextPaint().setTextSize(DIPConvertor.dptopx(12));
		
		// Only the active pins move, so only they report back to onAnimationEnd.
		redPinActive.setAnimationListener(this);
		blackPinActive.setAnimationListener(this);
		
		pinW = redPinActive.getWidth();
		pinH = redPinActive.getHeight();
		pinOffsetX = DIPConvertor.dptopx(0);
		pinOffsetY = -DIPConvertor.dptopx(2);
		
		// Pins are laid out in a fixed 50dp by 320dp strip at the right screen edge, centred
		// vertically, with top above bottom; render scales this strip onto the background when the
		// board has another width.
		int defaultBoardHeight = DIPConvertor.dptopx(320);
    	int y = (UIDimensions.screenHeightPx - defaultBoardHeight) / 2;
    	setFrame(new RectF(UIDimensions.screenWidthPx - DIPConvertor.dptopx(50), 
        		UIDimensions.screenHeightPx - y, 
        		UIDimensions.screenWidthPx, y));
    	
		int backgroundY = (UIDimensions.screenHeightPx - UIDimensions.scoreBoardHeight) / 2;
        background.setFrame(new RectF(UIDimensions.screenWidthPx - UIDimensions.scoreBoardWidth,
        		UIDimensions.screenHeightPx - backgroundY,  
        		UIDimensions.screenWidthPx, backgroundY));
	}
	
	private Resources getResources() {
		return BaseApplication.getInstance().getResources();
	}

	private Bitmap getBitmap(int resId) {
		return BitmapFactory.decodeResource(getResources(), resId);
	}
	
	/**
	 * Maps a score to a hole index 0..119. Scores over 60 wrap by 60 (61 becomes 1, 120 becomes
	 * 60). Red runs down column 0 for 1..30 (index score-1) and back up column 1 for 31..60 (31
	 * gives 59, 60 gives 30); black runs down column 3 for 1..30 (score+89) and up column 2 for
	 * 31..60 (31 gives 89, 60 gives 60).
	 */
	private int scoreToIndex(Side side, int score) {
		while (score > 60) score -= 60;
		
		if (side == Side.RED) {
			if (score <= 30) return score - 1; 
			else return 90 - score;
		} else {
			if (score <= 30) return score + 90 - 1;
			else return 120 - score;
		}
	}
	
	/**
	 * Turns a hole index into the hole's pixel offset in the board bitmap, matching what
	 * createBackgroundTexture draws: columns 0/1 and 2/3 touch, with the centre margin between
	 * them, and each completed group of five rows adds one vertSpacing. Example: index 37 is
	 * column 1, row 7, so x = mhl + pw and y = (bh - pfh)/2 + 7*ph + vertSpacing.
	 */
	private Point getPointCoordinates(Side side, int score) {
		int ind = scoreToIndex(side, score);
		int x = mhl, y = (bh - pfh) / 2;
		
		if (ind >= 30) x += pw;
		if (ind >= 60) x += pw + mhc;
		if (ind >= 90) x += pw;
		
		int i = ind % 30;
		y += ph * i + i / 5 * vertSpacing;
		
		return new Point(x, y);
	}
	
	/**
	 * Copies the board image into a new ARGB_8888 bitmap, since a Canvas can draw only into a
	 * mutable bitmap, then stamps the hole image at all 120 positions.
	 */
	private Bitmap createBackgroundTexture() {
		Bitmap bitmap;
		Bitmap bmpPT;
		bmpPT = getBitmap(R.drawable.score_board_point);
		
		bitmap = getBitmap(R.drawable.score_board);
		Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(temp); 
		canvas.drawBitmap(bitmap, 0, 0, null);
		bitmap.recycle();
		bitmap = temp;
		
		bw = bitmap.getWidth();
		bh = bitmap.getHeight();
		pw = bmpPT.getWidth();
		ph = bmpPT.getHeight();
		
		if (UIDimensions.screenSize == UIDimensions.ScreenSize.SMALL) {
    		vertSpacing = DIPConvertor.dptopx(1);
    	} else {
    		vertSpacing = DIPConvertor.dptopx(2);
    	}
		
		// One column's height: 30 holes plus 5 group gaps, used to centre the columns vertically.
		pfh = ph * 30 + vertSpacing * 5;
		
		// Space left after four hole columns becomes left, centre and right margins; a remainder
		// of 2 goes to the outer two, 1 to the centre. Example: bw 50 and pw 10 give d 10 and
		// margins 3, 4, 3.
		int d = bw - pw * 4;
		mhl = d / 3;
		mhc = mhl;
		mhr = mhl;
		int r = d % 3;
		if (r == 2) {
			mhl++;
			mhr++;
		} else if (r == 1) mhc++;
		
		int ix = mhl, iy = (bh - pfh) / 2;
		// Walks holes in index order: down a column with a gap after every fifth, then at 29, 59
		// and 89 moves right (by pw + mhc between the middle columns) and back to the top.
		for (int i = 0; i < 120; i++) {
			canvas.drawBitmap(bmpPT, ix, iy, null);
			iy += ph;
			if (i % 5 == 4) {
				if (i % 30 != 0) iy += vertSpacing;
			}
			if (i == 29 || i == 59 || i == 89) {
				if (i == 29 || i == 89) ix += pw;
				else ix += pw + mhc;
				iy = (bh - pfh) / 2;			
			}
		}
				
		bmpPT.recycle();
		
		return bitmap;
	}
	
	/**
	 * Jumps straight to the given totals: the active pins get an empty frame with animation off
	 * and queued increments are dropped, so they produce no onAnimationEnd.
	 */
	public synchronized void setScore(int redScore1, int redScore2, int blackScore1, int blackScore2) {
		Log.d("Set score for score board: red:" + redScore1 + "->" + redScore2 +
				"; black: " + blackScore1 + "->" + blackScore2);
		
		redPinActive.setFrame(new RectF(), false);
		blackPinActive.setFrame(new RectF(), false);
		increase.clear();
		
		previousRedScore = redScore1;
		redScore = redScore2;
		previousBlackScore = blackScore1;
		blackScore = blackScore2;
		// Red's total goes in the top label, black's in the bottom one.
		topScore.setText(Integer.toString(redScore2));
		bottomScore.setText(Integer.toString(blackScore2));
	}
	
	public synchronized boolean isAnimating() {
		return increase.size() > 0 || needsRerender;
	}
	
	/**
	 * Only an increment that lands in an empty queue starts a move here; later ones are chained by
	 * onAnimationEnd.
	 */
	public synchronized void increaseScore(Side side, int score) {
		if (side == null) throw new NullPointerException();
		
		increase.add(new Pair<Side, Integer>(side, score));
		if (increase.size() == 1) animateNextIncrease();
	}
	
	/**
	 * The active pin is set, without animation, on the back pin's hole and then moved to the
	 * current total plus the increment, so the back pin leapfrogs the front one. Example: red at
	 * 12 with back pin 7, adding 5, moves from hole 7 to 17. The label shows the new total at
	 * once; stored scores change only when the move ends.
	 */
	private synchronized void animateNextIncrease() {
		if (increase.size() == 0) return;
		Pair<Side, Integer> p = increase.get(0);
		if (p.first == Side.RED) {
			redPinActive.setFrame(getPointFrame(Side.RED, previousRedScore));
			redPinActive.setFrame(getPointFrame(Side.RED, redScore + p.second), true);
			topScore.setText(Integer.toString(redScore + p.second));
		} else {
			blackPinActive.setFrame(getPointFrame(Side.BLACK, previousBlackScore));
			blackPinActive.setFrame(getPointFrame(Side.BLACK, blackScore + p.second), true);
			bottomScore.setText(Integer.toString(blackScore + p.second));
		}
	}

	/**
	 * Called from the active Sprite's render once its move completes. The old total becomes the
	 * back pin's score and the increment is added, e.g. 7/12 plus 5 becomes 12/17; then the next
	 * increment starts, or one more frame is requested and the outer listener is told.
	 */
	@Override
	public synchronized void onAnimationEnd() {
		Pair<Side, Integer> p = increase.remove(0);
		if (p.first == Side.BLACK) {
			previousBlackScore = blackScore;
			blackScore += p.second;
		} else {
			previousRedScore = redScore;
			redScore += p.second;
		}
		if (increase.size() > 0) animateNextIncrease();
		else {
			needsRerender = true;
			if (animationListener != null) {
				animationListener.onAnimationEnd();
			}
		}
	}

	/**
	 * Places the labels relative to the layout frame's bottom edge, with top above bottom: red's
	 * 301 to 317dp up, black's 2 to 18dp up.
	 */
	private void setFrame(RectF frame) {
		this.frame = frame;
		topScore.setFrame(new RectF(frame.left + DIPConvertor.dptopx(4), 
				frame.bottom + DIPConvertor.dptopx(317), 
				frame.left + DIPConvertor.dptopx(43),
				frame.bottom + DIPConvertor.dptopx(301)));
		bottomScore.setFrame(new RectF(frame.left + DIPConvertor.dptopx(24), 
				frame.bottom + DIPConvertor.dptopx(18), 
				frame.left + DIPConvertor.dptopx(63), 
				frame.bottom + DIPConvertor.dptopx(2)));
	}
	
	public Point getSize() {
		return new Point(background.getWidth(), background.getHeight());
	}
	
	/**
	 * Turns a hole's bitmap offset into a screen rect, adding p.y upward from frame.bottom and
	 * applying the pin size and offsets.
	 */
	private RectF getPointFrame(Side side, int score) {
		Point p = getPointCoordinates(side, score);
		return new RectF(frame.left + pinOffsetX + p.x, 
				frame.bottom + pinOffsetY + p.y + pinH,  
				frame.left + pinOffsetX + p.x + pinW, 
				frame.bottom + pinOffsetY + p.y);
	}
	
	public void render(GL10 gl) {
		needsRerender = false;
		background.render(gl);
        
        //scale pins too
        if (UIDimensions.scoreBoardWidth != DIPConvertor.dptopx(50)) {
        	// Scales the pin layer by the board width over 50dp and translates so frame.left and
        	// frame.bottom land on the background's left and bottom edges; with scale s and
        	// translation t, a point v ends at s*(v + t).
        	float scale = (float)UIDimensions.scoreBoardWidth / DIPConvertor.dptopx(50);
	        gl.glPushMatrix();
			gl.glScalef(scale, scale, 1);
			float dy = (float)(UIDimensions.screenHeightPx - UIDimensions.scoreBoardHeight) / 2;
			gl.glTranslatef(-(frame.left - (float)(UIDimensions.screenWidthPx - UIDimensions.scoreBoardWidth) / scale),
					-(frame.bottom - dy / scale), 0);
        }
		
		if (redScore != SCORE_NOT_SET) {
			redPinInactive.setFrame(getPointFrame(Side.RED, redScore));
			redPinInactive.render(gl);
		}
		if (blackScore != SCORE_NOT_SET) {
			blackPinInactive.setFrame(getPointFrame(Side.BLACK, blackScore));
			blackPinInactive.render(gl);
		}
		
		topScore.render(gl);
		bottomScore.render(gl);
		
		// While the active pin moves it stands in for the back pin and needsRerender keeps frames
		// coming; otherwise the shared inactive sprite is moved to the back pin's hole, which is
		// why its frame is set before each render.
		if (redPinActive.isAnimating()) {
			redPinActive.render(gl);
			needsRerender = true;
		} else if (previousRedScore != SCORE_NOT_SET) {
			redPinInactive.setFrame(getPointFrame(Side.RED, previousRedScore));
			redPinInactive.render(gl);
		}
		if (blackPinActive.isAnimating()) {
			blackPinActive.render(gl);
			needsRerender = true;
		} else if (previousBlackScore != SCORE_NOT_SET) {
			blackPinInactive.setFrame(getPointFrame(Side.BLACK, previousBlackScore));
			blackPinInactive.render(gl);
		}
		
		// Pops under the same condition that pushed, keeping the matrix stack balanced.
		if (UIDimensions.scoreBoardWidth != DIPConvertor.dptopx(50)) gl.glPopMatrix();
	}

	public AnimationListener getAnimationListener() {
		return animationListener;
	}

	public void setAnimationListener(AnimationListener animationListener) {
		this.animationListener = animationListener;
	}
}
