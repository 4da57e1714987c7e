/*
 * Draws a tournament bracket as columns of horizontal participant lines joined by vertical
 * connectors, in either a winners layout or a losers layout chosen by losersBracket. onMeasure and
 * onDraw both walk the grid's levels. For each match, the vertical position of a participant line
 * is computed by recursion back to the first level, where every match owns a fixed-height slot.
 * Each later level is centred on the matches that feed it. setGrid triggers a new measure and
 * draw. setLosersBracket only stores the flag, so it must be called before setGrid for the flag to
 * be used.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.model.Tournament;
import com.zenberel.utils.DIPConvertor;

import java.util.List;

public class TournamentGridView extends View {

	/**
	 * Width of one bracket column: every level takes this many dp horizontally, and each
	 * participant line spans the full width.
	 */
	private static final int HORIZONTAL_SIZE_DP = 150;
	/**
	 * Vertical pitch of one first-level match; inside that slot the upper line sits at 20dp and
	 * the lower line at 52dp.
	 */
	private static final int VERTICAL_SIZE_DP = 72;
	
	private Tournament.SingleElimGrid grid;
	private boolean losersBracket;
	private Paint linePaint;
	private TextPaint textPaint;
	
	public TournamentGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// onDraw fills the whole canvas white, so this colour is painted over on every frame.
		setBackgroundColor(Color.RED);
		
		linePaint = new Paint();
		linePaint.setColor(getResources().getColor(android.R.color.black));
		linePaint.setStrokeWidth(DIPConvertor.dptopx(2));
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		
		textPaint = new TextPaint();
		textPaint.setTextSize(DIPConvertor.dptopx(14));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(getResources().getColor(android.R.color.black));
		textPaint.setAntiAlias(true);
		
		setDrawingCacheBackgroundColor(0xFFFFFFFF);
		setDrawingCacheEnabled(true);
	}
	
	/**
	 * Calculates Y offset to draw match.
	 * @param level Level (tree height) of the match
	 * @param n Match number (starting from 0)
	 * @param upper If true top of match, else bottom
	 */
	private int getYOffset(int level, int n, boolean upper)
	{
		// At level 0, match n owns the slot starting at n*72dp; for example n=2 gives the upper
		// line at 164dp and the lower line at 196dp.
		if (level == 0)
		{
			return n * DIPConvertor.dptopx(VERTICAL_SIZE_DP) + DIPConvertor.dptopx(upper ? 20 : 52);
		}
		else
		{
			int up, down;
			// At higher levels the upper line is centred on feeder match 2n and the lower on 2n+1;
			// for example level 1, n=0 gives upper (20+52)/2=36dp and lower (92+124)/2=108dp.
			if (upper)
			{
				up = getYOffset(level-1, 2*n, true);
				down = getYOffset(level-1, 2*n, false);
			}
			else
			{
				up = getYOffset(level-1, 2*n+1, true);
				down = getYOffset(level-1, 2*n+1, false);				
			}
			return (up + down) / 2;
		}
	}
	
	private void drawParticipant(Canvas canvas, String name, int x, int y)
	{
		canvas.drawLine(x,                             y,
                        x + DIPConvertor.dptopx(HORIZONTAL_SIZE_DP), y, linePaint);
		// Laid out 8dp narrower than the line; with the 4dp shift below, the centred text sits
		// inside the line's span.
		StaticLayout l = new StaticLayout(name, 0, name.length(), 
					textPaint, 
					DIPConvertor.dptopx(HORIZONTAL_SIZE_DP-8),
					Layout.Alignment.ALIGN_CENTER,
					1, 1,
					false, TextUtils.TruncateAt.END,
					DIPConvertor.dptopx(HORIZONTAL_SIZE_DP-8));
		
		// A name that wraps keeps the visible part of its first line minus one character, gets
		// "..." appended and is laid out again at the full column width.
		if (l.getLineCount() > 1)
		{
			name = String.format("%s...", name.substring(0, l.getLineVisibleEnd(0)-1));
			l = new StaticLayout(name, 0, name.length(), 
						textPaint, 
						DIPConvertor.dptopx(HORIZONTAL_SIZE_DP),
						Layout.Alignment.ALIGN_CENTER,
						1, 1,
						false, TextUtils.TruncateAt.END,
						DIPConvertor.dptopx(HORIZONTAL_SIZE_DP));
		}
		
		canvas.save();
		// The layout's top is placed 20dp above the line, so the text rests on the line.
		canvas.translate(x + DIPConvertor.dptopx(4), y - DIPConvertor.dptopx(20));
		l.draw(canvas);
		canvas.restore();
	}
	
	private void drawMatch(Canvas canvas, 
						   int level, int n, Tournament.Match match)
	{
		// Level k starts at k*150dp, which is exactly where the lines of level k-1 end.
		int x = DIPConvertor.dptopx(HORIZONTAL_SIZE_DP) * level;
		
		// A missing participant is drawn as a line with no text.
		String participants[] = {"", ""};
		if (match.getParticipant(0) != null) 
			participants[0] = match.getParticipant(0).name;
		if (match.getParticipant(1) != null) 
			participants[1] = match.getParticipant(1).name;
		
		drawParticipant(canvas, participants[0], x, getYOffset(level, n, true));
		drawParticipant(canvas, participants[1], x, getYOffset(level, n, false));
		
		// At x, the right end of the previous column, a vertical stroke joins the two lines of
		// each feeder match, extended 1dp past each end.
		if (level != 0)
		{
			int hpadding = DIPConvertor.dptopx(1);
			canvas.drawLine(x, getYOffset(level-1, 2*n, true) - hpadding, 
						    x, getYOffset(level-1, 2*n, false) + hpadding, 
						    linePaint);
			canvas.drawLine(x, getYOffset(level-1, 2*n+1, true) - hpadding, 
						    x, getYOffset(level-1, 2*n+1, false) + hpadding, 
						    linePaint);
		}
	}
	
	/**
	 * Losers layout: a match is located by its index in its level's list, so it must be found
	 * there by indexOf.
	 */
	private int getYOffset(int level, Tournament.Match match, boolean upper)
	{
		if (level == 0)
			return grid.getMatches(level).indexOf(match) * DIPConvertor.dptopx(VERTICAL_SIZE_DP) + DIPConvertor.dptopx(upper ? 20 : 52);
		else
		{
			Tournament.Match up = null, down = null;
			int n = grid.getMatches(level).indexOf(match);
			
			List<Tournament.Match> prevMatches = grid.getMatches(level-1);
			// Winners feeders follow the same 2n and 2n+1 pairing as the other getYOffset.
			if (!losersBracket) {
				// Winners bracket
				up = prevMatches.get(2*n);
				down = prevMatches.get(2*n+1);
			}
			else {
				// Losers bracket
				int matchesCount = grid.getMatches(level).size();
				int prevMatchesCount = grid.getMatches(level-1).size();

				// When the counts are equal, a match has a single feeder at the same index; when
				// the count halves, it has two. Any other ratio leaves up null and triggers the
				// explicit NullPointerException below.
				if (matchesCount == prevMatchesCount)
				{
					up = prevMatches.get(n);
					down = null;
				}
				else if (matchesCount == prevMatchesCount / 2)
				{
					up = prevMatches.get(2*n);
					down = prevMatches.get(2*n+1);
				}
			}
			
			if (up == null) throw new NullPointerException();
			
			// A lower line with two feeders is centred on the second one. Otherwise the upper line
			// is centred on the first feeder, and a lone feeder's lower line goes one feeder gap
			// lower; for example, a feeder at level 0 index 0 gives 36dp and 36+32=68dp.
			if (!upper && down != null)
				return (getYOffset(level-1, down, true) + getYOffset(level-1, down, false)) / 2;
			else
			{
				return (getYOffset(level-1, up, true) + getYOffset(level-1, up, false)) / 2 + (upper ? 0 : Math.abs(getYOffset(level-1, up, false) -  getYOffset(level-1, up, true)));
			}
		}
	}
	
	private void drawLosersMatch(Canvas canvas, 
								  int level, int n, Tournament.Match match)
	{
		int x = DIPConvertor.dptopx(HORIZONTAL_SIZE_DP) * level;
		
		String participants[] = {"", ""};
		if (match.getParticipant(0) != null) 
			participants[0] = match.getParticipant(0).name;
		if (match.getParticipant(1) != null) 
			participants[1] = match.getParticipant(1).name;

		int y1 = 0, y2 = 0;
		
		int finalLevel = grid.getLevelsCount()-1;
		
		// Before the final level, empty slots are labelled "bye" and drawn. On the final level an
		// empty slot is skipped and its y stays 0.
		if (TextUtils.isEmpty(participants[0]) && level != finalLevel) participants[0] = "bye";
		if (TextUtils.isEmpty(participants[1]) && level != finalLevel) participants[1] = "bye";
		
		if (!TextUtils.isEmpty(participants[0]))
		{
			y1 = getYOffset(level, match, true);
			drawParticipant(canvas, participants[0], x, y1);
		}
		if (!TextUtils.isEmpty(participants[1]))
		{
			y2 = getYOffset(level, match, false);
			drawParticipant(canvas, participants[1], x, y2);
		}
		
		// Losers connectors join a match's own two lines at its right end, whereas winners
		// connectors join the feeders at the left.
		if (level != grid.getLevelsCount()-1)
		{
			int hpadding = DIPConvertor.dptopx(1);
			canvas.drawLine(x + DIPConvertor.dptopx(HORIZONTAL_SIZE_DP), y1 - hpadding, 
						    x + DIPConvertor.dptopx(HORIZONTAL_SIZE_DP), y2 + hpadding, 
						    linePaint);
		}
	}
	
	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRGB(0xFF, 0xFF, 0xFF);
		
		if (grid != null)
		{
			// This local shadows the field but holds the same reference.
			Tournament.SingleElimGrid grid = getGrid();
			for (int level=0;level<grid.getLevelsCount();level++)
			{				
				List<Tournament.Match> matches = grid.getMatches(level);
				for (int n=0;n<matches.size();n++)
				{
					Tournament.Match match = matches.get(n);
					if (this.losersBracket)
						drawLosersMatch(canvas, level, n, match);
					else
						drawMatch(canvas, level, n, match);
				}	
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (grid != null)
		{
			int matchesCount = getGrid().getMatches(0).size();
			int width = getGrid().getLevelsCount() * DIPConvertor.dptopx(HORIZONTAL_SIZE_DP);
			int height = 0;
			// Winners height is the level-0 slot count minus 10dp; for example 4 matches give
			// 278dp, 10dp below the last lower line at 3*72+52=268dp.
			if (!this.losersBracket)
				height = matchesCount * DIPConvertor.dptopx(VERTICAL_SIZE_DP) - DIPConvertor.dptopx(10);
			else
			{
				// Compute losers bracket height
				
				int y = 0;
				// Losers height is the lowest lower-line offset of the last match on each level
				// except the final one, plus 10dp; every such level needs at least one match.
				for (int level=0;level<grid.getLevelsCount()-1;level++)
				{				
					List<Tournament.Match> matches = grid.getMatches(level);
					y = Math.max(y, getYOffset(level, matches.get(matches.size()-1), false));
				}	
				
				height = y + DIPConvertor.dptopx(10);
			}
			// The size comes only from the grid; the parent's measure specs are ignored.
			setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					 				 MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public Tournament.SingleElimGrid getGrid() {
		return grid;
	}
	
	public void setGrid(Tournament.SingleElimGrid grid) {
		this.grid = grid;
		// Both layout and redraw are requested, because size and content depend on the grid.
		requestLayout();
		invalidate();
	}
	
	public boolean isLosersBracket() {
		return losersBracket;
	}
	
	public void setLosersBracket(boolean losersBracket) {
		this.losersBracket = losersBracket;
	}
}
