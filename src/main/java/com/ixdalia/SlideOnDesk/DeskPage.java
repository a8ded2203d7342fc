/*
 * A ViewGroup that places each child on a grid of equal cells. Cell counts are given per short and
 * long screen axis, so the grid swaps rows and columns between portrait and landscape. initSize
 * and initCells must run before the first measure. onMeasure shares the spare space into gaps and
 * calls each child's LayoutParams.setup, which turns cell coordinates into pixels. onLayout then
 * uses those pixels as they stand. pointToCellExact maps pixels back to cells, and draw can paint
 * an empty-page hint and crosses at the grid corners.
 */
package com.ixdalia.SlideOnDesk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DeskPage extends ViewGroup
{
	
	Main main;
	private int pageIndex = 0;
	
	/**
	 * Cell counts are per axis, not per row or column: in portrait the short axis runs
	 * horizontally, and in landscape it runs vertically.
	 */
	private int mShortAxisCells = 4;
	private int mLongAxisCells = 4;
	private int cellWidth = 0;
	private int cellHeight = 0;
	private int widthGap = 0;
	private int heightGap = 0;
	private int longPadding = 0;
	private int shortPadding = 0;
	private boolean port = true;
	/**
	 * Indexed [row][column]. The portrait grid has long-axis rows, and the landscape grid has
	 * short-axis rows.
	 */
	boolean[][] mOccupied = null;

	private boolean showGridIntersection = false;

	private boolean showEmptyPageHint = false;
	/**
	 * Half the length of each arm of a grid-corner cross, in pixels.
	 */
	private int lineCoordinateOffset = 1;
	private String hintText = null;

	private Paint mPaintWhite;
	private Paint mPaintGray;
	private Paint mPaintText;
	private Paint mPaintNormal;

	public DeskPage(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}

	public DeskPage(Context context) 
	{
		this(context, null);
		// The chained constructor has already run init, so this call rebuilds the same paints and
		// offset again.
		init();
	}

	public DeskPage(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
		init();
	}

	private void init()
	{
		mPaintWhite = new Paint();

		mPaintWhite.setColor(Color.WHITE);
		mPaintWhite.setAntiAlias(true);
		mPaintWhite.setStyle(Paint.Style.FILL);
		// 242 of 255 is close to opaque for the white cross. The gray shadow below uses 191, which
		// lets more show through.
		mPaintWhite.setAlpha(242);

		mPaintGray = new Paint();

		mPaintGray.setColor(Color.GRAY);
		mPaintGray.setAntiAlias(true);
		mPaintGray.setStyle(Paint.Style.FILL);
		mPaintGray.setAlpha(191);

		mPaintText = new Paint();

		mPaintText.setTextSize(getResources().getDimension(R.dimen.emptypagehint_size));
		// With centre alignment, the x given to drawText is the middle of the text, so draw can
		// pass the page centre.
		mPaintText.setTextAlign(Paint.Align.CENTER);
		mPaintText.setColor(Color.WHITE);
		mPaintText.setAntiAlias(true);
		mPaintText.setShadowLayer(2.5f, 0.0f, 0.0f, getResources().getColor(R.color.shadow));

		mPaintNormal = new Paint();
		mPaintNormal.setAntiAlias(true);

		lineCoordinateOffset = (int) getResources().getDimension(R.dimen.linecordinateoffset);
	}
	
	public void initSize(int cellWidth, int cellHeight, 
			int longPadding, int shortPadding)
	{
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.longPadding = longPadding;
		this.shortPadding = shortPadding;
	}
	
	public void initCells(int shortAxisCells, int longAxisCells,
			boolean portOrLand)
	{
		mShortAxisCells = shortAxisCells;
		mLongAxisCells = longAxisCells;
		port = portOrLand;
		if(port)
		{
			//mOccupied[ROWS][COLUMNS]
			mOccupied = new boolean[mLongAxisCells][mShortAxisCells];
			// Every cell is reset to free whenever the grid is rebuilt, even if the array is
			// replaced.
			for(int i = 0; i < mLongAxisCells; i++)
				for(int j = 0; j < mShortAxisCells; j++)
					mOccupied[i][j] = false;
		}
		else
		{
			mOccupied = new boolean[mShortAxisCells][mLongAxisCells];
			for(int i = 0; i < mShortAxisCells; i++)
				for(int j = 0; j < mLongAxisCells; j++)
					mOccupied[i][j] = false;
		}
	}
	
	public void setPageIndex(int i)
	{
		pageIndex = i;
	}
	
	public int getPageIndex()
	{
		return pageIndex;
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		super.addView(child, index, params);
	}
	
	@Override
	public void requestChildFocus(View child, View focused)
	{
		super.requestChildFocus(child, focused);
		if (child != null)
		{
			Rect r = new Rect();
			child.getDrawingRect(r);
			requestRectangleOnScreen(r);
		}
	}
	
	@Override
	public void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
	}
	
	@Override
	public void cancelLongPress() 
	{
		super.cancelLongPress();
		
		// Cancel long press for all children
		final int count = getChildCount();
		for (int i = 0; i < count; i++) 
		{
			final View child = getChildAt(i);
			child.cancelLongPress();
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int count = getChildCount();
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Gaps come from dividing spare space, so a definite size is needed on both axes.
		if(widthSpecMode == MeasureSpec.UNSPECIFIED ||
				heightSpecMode == MeasureSpec.UNSPECIFIED)
			throw new RuntimeException("CellLayout cannot have UNSPECIFIED dimensions");
		
		int shortAxisCells = mShortAxisCells;
		int longAxisCells = mLongAxisCells;
		int longAxisStartPadding = longPadding;
		int longAxisEndPadding = longPadding;
		int shortAxisStartPadding = shortPadding;
		int shortAxisEndPadding = shortPadding;
		
		int cellWidth = this.cellWidth;
		int cellHeight = this.cellHeight;
		
		// Gaps only sit between cells: 4 cells give 3 gaps. The long-axis count is divided by with
		// no guard, so longAxisCells must be at least 2 or the division throws.
		int numShortGaps = shortAxisCells - 1;
		int numLongGaps = longAxisCells - 1;
		
		//measure the size of every child
		if(port)
		{
			//vertical space left
			int vSpaceLeft = heightSpecSize - longAxisStartPadding - longAxisEndPadding
						- cellHeight * longAxisCells;
			//vertical gap
			heightGap = vSpaceLeft / numLongGaps;
			//horizontal space left
			int hSpaceLeft = widthSpecSize - shortAxisStartPadding - shortAxisEndPadding
						- cellWidth * shortAxisCells;
			// Only one short-axis cell means no gaps at all, so the gap is 0 instead of a division
			// by zero.
			if(numShortGaps > 0) 
				widthGap = hSpaceLeft / numShortGaps;
			else
				widthGap = 0;
		}
		else
		{
			//horizontal space left
			int hSpaceLeft = widthSpecSize - longAxisStartPadding - longAxisEndPadding
					- cellWidth * longAxisCells;
			//horizontal gap
			widthGap = hSpaceLeft / numLongGaps;
			//vertical space left
			int vSpaceLeft = heightSpecSize - shortAxisStartPadding - shortAxisEndPadding
					- cellHeight * shortAxisCells;
			if(numShortGaps > 0)
				heightGap = vSpaceLeft / numShortGaps;
			else
				heightGap = 0;
		}
		
		for(int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			// Every child must carry DeskPage.LayoutParams, or the cast throws.
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			
			if(port)
			{
				// In landscape the long axis runs horizontally, so the long padding becomes the
				// left padding.
				lp.setup(cellWidth, cellHeight, widthGap, heightGap, shortAxisStartPadding, longAxisStartPadding);
			}
			else
			{
				lp.setup(cellWidth, cellHeight, widthGap, heightGap, longAxisStartPadding, shortAxisStartPadding);
			}
			// Children are forced to the exact pixel size that setup computed for their span.
			int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
			int childheightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
			child.measure(childWidthMeasureSpec, childheightMeasureSpec);
		}

		setMeasuredDimension(widthSpecSize, heightSpecSize);
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		//layout every child
		int count = getChildCount();
		for(int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			
			// GONE children are still measured, but they are not placed.
			if(child.getVisibility() != GONE)
			{
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				
				// lp.x and lp.y are only set by setup during onMeasure, so a layout before any
				// measure puts the child at 0,0.
				int childLeft = lp.x;
				int childTop = lp.y;
				
				child.layout(childLeft, childTop, childLeft + lp.width, childTop + lp.height);
			}
		}
	}
	
	@Override
	protected void setChildrenDrawnWithCacheEnabled(boolean enabled)
	{
		super.setChildrenDrawnWithCacheEnabled(enabled);
	}
	
	@Override
	protected void setChildrenDrawingCacheEnabled(boolean enabled)
	{
		super.setChildrenDrawnWithCacheEnabled(enabled);
		final int count = getChildCount();
		// Each child gets a cache right away, built with auto-scaling on.
		for(int i = 0; i < count; i++)
		{
			final View view = getChildAt(i);
			view.setDrawingCacheEnabled(enabled);
			view.buildDrawingCache(true);
		}
	}

	/**
	 * Does the inverse of setup: it finds the cell that holds the lp.x and lp.y pixels and writes
	 * it to cellX and cellY. Example in portrait with shortPadding 10, cellWidth 100 and widthGap
	 * 20: x=250 gives (250-10)/120=2. Out-of-range results are clamped into the grid, so a point
	 * past any edge maps to the nearest edge cell.
	 */
	void pointToCellExact(LayoutParams lp)
	{
		boolean portOrLand = port;
		
		final int hStartPadding = (portOrLand ? shortPadding : longPadding);
		final int vStartPadding = (portOrLand ? longPadding : shortPadding);
		
		int x = lp.x;
		int y = lp.y;
		
		lp.cellX = (x - hStartPadding) / (cellWidth + widthGap);
		lp.cellY = (y - vStartPadding) / (cellHeight + heightGap);
		
		final int xAxis = portOrLand ? mShortAxisCells : mLongAxisCells;
		final int yAxis = portOrLand ? mLongAxisCells : mShortAxisCells;
		
		if(lp.cellX < 0) lp.cellX = 0;
		if(lp.cellX >= xAxis) lp.cellX = xAxis -1;
		if(lp.cellY < 0) lp.cellY = 0;
		if(lp.cellY >= yAxis) lp.cellY = yAxis -1;
		
	}

	public void setShowGridIntersection(boolean flag)
	{
		showGridIntersection = flag;
		// The view only gets draw() calls while at least one overlay is on.
		setWillNotDraw(!showGridIntersection && !showEmptyPageHint);
	}
	
	public void setShowEmptyPageHint(boolean flag)
	{
		showEmptyPageHint = flag;
		// The hint string is loaded once, on first use.
		if(hintText == null)
			hintText = getResources().getString(R.string.emptypagehint_title);
		setWillNotDraw(!showGridIntersection && !showEmptyPageHint);
	}
	
	public boolean getShowEmptyPageHint()
	{
		return showEmptyPageHint;
	}
	
	/**
	 * Gives a cell block's rectangle widened by half a gap on each side, so next to each other the
	 * blocks tile with no seams. Example in portrait with shortPadding 10, cellWidth 100 and
	 * widthGap 20: cellX=1 and spanX=2 give left=120+10-10=120 and right=120+240=360. A null out
	 * is ignored.
	 */
	public void getItemRect(Rect out, int cellX, int cellY, int spanX, int spanY)
	{
		if(out != null)
		{
			int xStartPadding = 0, yStartPadding = 0;
			
			if(port)
			{
				xStartPadding = shortPadding;
				yStartPadding = longPadding;
			}
			else
			{
				xStartPadding = longPadding;
				yStartPadding = shortPadding;
			}
			
			int left = (cellWidth + widthGap) * cellX + xStartPadding - widthGap / 2;
			int top = (cellHeight + heightGap) * cellY + yStartPadding - heightGap / 2;
			int right = left + (cellWidth + widthGap) * spanX;
			int bottom = top + (cellHeight + heightGap) * spanY;
			out.set(left, top, right, bottom);
		}
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		// The hint shows only on a page that has no children.
		if(showEmptyPageHint && getChildCount() <= 0)
		{
			canvas.save();
			
			if(hintText != null)
				canvas.drawText(hintText, (float)(getWidth() / 2), (float)(getHeight() / 2), mPaintText);
			
			canvas.restore();
		}
		
		if(showGridIntersection)
		{
			int xAxis = 0, yAxis = 0;
			int xStartPadding = 0, yStartPadding = 0;
			
			if(port)
			{
				xAxis = mShortAxisCells;
				yAxis = mLongAxisCells;
				xStartPadding = shortPadding;
				yStartPadding = longPadding;
			}
			else
			{
				xAxis = mLongAxisCells;
				yAxis = mShortAxisCells;
				xStartPadding = longPadding;
				yStartPadding = shortPadding;
			}
			
			canvas.save();
			// The loops use <= so they reach all corners: a 4x4 grid gets 5x5=25 crosses. Each
			// cross sits in the middle of a gap, at the same points getItemRect uses for corners.
			for(int i = 0; i <= xAxis; i++)
			{
				for(int j = 0; j <= yAxis; j++)
				{
					float x = (cellWidth + widthGap) * i + xStartPadding - widthGap / 2;
					float y = (cellHeight + heightGap) * j + yStartPadding - heightGap / 2;
					drawCrucifixWithoutSaveAndRestore(canvas, x, y);
				}
			}
			
			canvas.restore();
		}
		
		// The overlays are painted before super.draw, so the children draw over them.
		super.draw(canvas);
	}
	
	private void drawCrucifixWithoutSaveAndRestore(Canvas canvas, float x, float y) 
	{
		// Each gray stroke is moved 1 pixel right and down to act as a shadow under the white
		// stroke drawn after it.
		canvas.drawLine(x - lineCoordinateOffset + 1, y + 1, x + lineCoordinateOffset + 1, y + 1, mPaintGray);
		
		canvas.drawLine(x + 1, y - lineCoordinateOffset + 1, x + 1, y + lineCoordinateOffset + 1, mPaintGray);
		
		canvas.drawLine(x - lineCoordinateOffset, y, x + lineCoordinateOffset, y, mPaintWhite);
		
		canvas.drawLine(x, y - lineCoordinateOffset, x, y + lineCoordinateOffset, mPaintWhite);
	}

	/**
	 * Holds a child's cell, span and padding-based pixel origin. Spans default to 1 cell when not
	 * given.
	 */
	static public class LayoutParams extends ViewGroup.MarginLayoutParams 
	{
		int x;
		int y;
		
		public int cellX;
		public int cellY;
		public int cellHSpan;
		public int cellVSpan;
		
		public LayoutParams(Context c, AttributeSet attrs) 
		{
			super(c, attrs);
			cellHSpan = 1;
			cellVSpan = 1;
		}
		
		public LayoutParams(ViewGroup.LayoutParams source) 
		{
			super(source);
			cellHSpan = 1;
			cellVSpan = 1;
		}
		
		/**
		 * MATCH_PARENT is only a first value, since setup overwrites width and height on every
		 * measure.
		 */
		public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) 
		{
			super(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.cellX = cellX;
			this.cellY = cellY;
			this.cellHSpan = cellHSpan;
			this.cellVSpan = cellVSpan;
		}
		
		public void setup(int cellWidth, int cellHeight, int widthGap, int heightGap,
					int hStartPadding, int vStartPadding)
		{
			// Example: cellHSpan 2, cellWidth 100, widthGap 20 and no margins give width
			// 2*100+1*20=220. Margins shrink the size and push the origin inward.
			width = cellHSpan * cellWidth + (cellHSpan - 1) * widthGap
						- leftMargin - rightMargin;
			height = cellVSpan * cellHeight + (cellVSpan - 1) * heightGap
						- topMargin - bottomMargin;
			// Example: cellX=1, cellWidth 100, widthGap 20 and hStartPadding 10 give x=130.
			x = cellX * (cellWidth + widthGap) + hStartPadding + leftMargin;
			y = cellY * (cellHeight + heightGap) + vStartPadding + topMargin;
		}
	}
	
	static public class CellInfo 
	{
		int cellX;
		int cellY;
		int spanX;
		int spanY;
	}
}
