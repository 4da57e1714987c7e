/*
 * Draws a round-robin results table with one header row, one header column, a hatched diagonal,
 * the result cells and a trailing score column. onMeasure sizes the view to exactly that many
 * fixed cells. onDraw paints it in layers: background, grid lines, hatching, headers, results,
 * then scores. All drawing steps share one mutable Rect, so each step relies on the edges set by
 * the steps before it.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.model.Tournament;
import com.zenberel.utils.DIPConvertor;

public class TournamentTableView extends View {

	private Tournament.RoundRobinGrid grid;
	
	/**
	 * Converted once when the class loads; with 3 participants the table is 5*64=320dp wide and
	 * 4*32=128dp tall.
	 */
	private final static int CELL_WIDTH  = DIPConvertor.dptopx(64);
	private final static int CELL_HEIGHT = DIPConvertor.dptopx(32);
	
	private Paint backgroundPaint;
	private TextPaint textPaint;
	private Paint linePaint;
	/**
	 * Scratch rectangle reused by every drawing step. Each step sets only the edges it changes and
	 * inherits the rest.
	 */
	private Rect cellRect;
	
	public TournamentTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cellRect = new Rect();
		linePaint = new Paint();
		linePaint.setColor(getResources().getColor(android.R.color.black));
		linePaint.setStrokeWidth(DIPConvertor.dptopx(2));
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		
		textPaint = new TextPaint();
		textPaint.setTextSize(DIPConvertor.dptopx(12));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(getResources().getColor(android.R.color.black));
		textPaint.setAntiAlias(true);	
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(0xFFEEEEEE);
		
		setDrawingCacheBackgroundColor(0xFFFFFFFF);
		setDrawingCacheEnabled(true);
	}

	public Tournament.RoundRobinGrid getGrid() {
		return grid;
	}
	
	public void setGrid(Tournament.RoundRobinGrid grid) {
		this.grid = grid;
		// Only layout is requested here, not a redraw.
		requestLayout();
	}

	private int getContentWidth()
	{
		// One header column, one column per participant, and one score column.
		return CELL_WIDTH * (grid.getParticipants().size() + 2);
	}
	
	private int getContentHeight() 
	{
		// One header row plus one row per participant.
		return CELL_HEIGHT * (grid.getParticipants().size() + 1);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (grid != null)
		{
			setMeasuredDimension(MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY),
					 				 MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void drawText(Canvas canvas, String text, Rect rect)
	{
		StaticLayout l = new StaticLayout(text, 0, text.length(), 
				textPaint, 
				rect.width(),
				Layout.Alignment.ALIGN_CENTER,
				1, 1,
				false, TextUtils.TruncateAt.END,
				rect.width());
		
		canvas.save();
		// Shifting by half the leftover height centres the text vertically; for example, a
		// 16dp-tall layout in a 32dp cell starts 8dp down.
		canvas.translate(rect.left, rect.top + (rect.height() - l.getHeight()) / 2);
		l.draw(canvas);
		canvas.restore();
	}
	
	private void strokeRect(Canvas canvas, Rect rect)
	{
		canvas.save();
		// The clip keeps the hatching inside the rectangle, and restore removes the clip
		// afterwards.
		canvas.clipRect(rect);
		// Each stroke falls one cell height leftward over one cell height downward, giving a
		// 45-degree line for a full-height cell. Running i up to 96dp lets the last strokes cover
		// the bottom-right corner.
		for (int i=DIPConvertor.dptopx(10); i <= CELL_WIDTH + CELL_HEIGHT; i+=DIPConvertor.dptopx(10))
		{
			canvas.drawLine(rect.left + i,                 rect.top,
					        rect.left + (i - CELL_HEIGHT), rect.bottom,
					        linePaint);
		}
		canvas.restore();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRGB(0xFF, 0xFF, 0xFF);
		
		int pad = DIPConvertor.dptopx(1);
		
		if (grid != null)
		{		
			int width = getContentWidth();
			int height = getContentHeight();
			
			// Draw corner cell background
			cellRect.top = 0;
			cellRect.left = 0;
			cellRect.right = CELL_WIDTH;
			cellRect.bottom = CELL_HEIGHT;
			canvas.drawRect(cellRect, backgroundPaint);
			
			// Draw grid
			for (int i=0; i<=width; i+=CELL_WIDTH)
			{
				canvas.drawLine(i, 0, i, height, linePaint);
			}
			for (int i=0; i<=height; i+=CELL_HEIGHT)
			{
				canvas.drawLine(0, i, width, i, linePaint);
			}

			// Cells where row and column name the same participant are hatched.
			for (int i=0;  i < grid.getParticipants().size(); i++)
			{
				cellRect.left = CELL_WIDTH * (1 + i);
				cellRect.right = CELL_WIDTH * (2 + i);
				cellRect.top = CELL_HEIGHT * (1 + i);
				cellRect.bottom = CELL_HEIGHT * (2 + i);
				strokeRect(canvas, cellRect);
			}
			
			// Draw headers
			
			// participants
			cellRect.top = pad;
			cellRect.bottom = CELL_HEIGHT - pad;
			for (int i=0; i < grid.getParticipants().size(); i++)
			{
				Tournament.Participant p = grid.getParticipants().get(i);
				cellRect.left = CELL_WIDTH * (1 + i) + pad;
				cellRect.right = CELL_WIDTH * (2 + i) - pad;
				canvas.drawRect(cellRect, backgroundPaint);
				drawText(canvas, p.name, cellRect);
			}
			cellRect.left = pad;
			cellRect.right = CELL_WIDTH - pad;
			for (int i=0; i < grid.getParticipants().size(); i++)
			{
				Tournament.Participant p = grid.getParticipants().get(i);
				cellRect.top = CELL_HEIGHT * (1 + i) + pad;
				cellRect.bottom = CELL_HEIGHT * (2 + i) - pad;
				canvas.drawRect(cellRect, backgroundPaint);
				drawText(canvas, p.name, cellRect);
			}
			// scores and games
			for (int i=0; i < grid.getParticipants().size(); i++)
			{
				for (int j=0; j < grid.getParticipants().size(); j++)
				{
					// grid[i][j] goes in column i+1 and row j+1, so the first index selects the
					// column; null leaves the cell empty.
					if (grid.getGrid()[i][j] != null) {
						cellRect.left = CELL_WIDTH * (1 + i);
						cellRect.right = CELL_WIDTH * (2 + i);
						cellRect.top = CELL_HEIGHT * (1 + j);
						cellRect.bottom = CELL_HEIGHT * (2 + j);
						drawText(canvas, grid.getGrid()[i][j].toString(), cellRect);
					}
				}				
			}
			
			// Draw score column
			cellRect.left = width - CELL_WIDTH + pad;
			cellRect.right = width - pad;
			cellRect.top = pad;
			cellRect.bottom = CELL_HEIGHT - pad;
			canvas.drawRect(cellRect, backgroundPaint);
			drawText(canvas, "Score", cellRect);
			
			for (int i=0; i < grid.getParticipants().size(); i++)
			{
				cellRect.top = (i + 1) * CELL_HEIGHT + pad;
				cellRect.bottom = (i + 2) * CELL_HEIGHT - pad;
				canvas.drawRect(cellRect, backgroundPaint);
				
				// A null score leaves a grey cell with no text.
				if (grid.getScores()[i] != null)
					drawText(canvas, grid.getScores()[i].toString(), cellRect);				
			}
		}
	}	
}
