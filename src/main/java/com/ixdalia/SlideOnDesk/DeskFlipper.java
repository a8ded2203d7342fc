/*
 * Lays its children out as full-width pages side by side and shows one page by setting scrollX,
 * which rests at mCurrentPage * width. Touches run through onInterceptTouchEvent and onTouchEvent:
 * touchDown records the start point, checkStartScroll picks a horizontal or a vertical (fast) drag
 * once past the slop, the drag moves scrollX directly, and on release snapToDestination picks a
 * page. snapToPage then animates with a Scroller that the mScrollStep runnable advances once per
 * frame. With cycle flipping the scroll may run one page past either end; dispatchDraw paints the
 * wrapped page there, and wrapScroll or the end of mScrollStep moves it back.
 */
package com.ixdalia.SlideOnDesk;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

/**
 * Holds DeskPages side by side, one page per width, and flips between them by a horizontal drag
 * or fling, by a vertical drag when fast scroll is on, or by the scroll calls.
 */
public class DeskFlipper extends ViewGroup
{
	public interface OnPageIndexChangedListener
	{
		void onPageIndexChanged(DeskFlipper flipper);
	}

	/**
	 * REST means no drag is in progress, SCROLLING is a horizontal drag, and FAST_SCROLLING is a
	 * vertical drag mapped onto horizontal scroll.
	 */
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private static final int TOUCH_STATE_FAST_SCROLLING = 2;
	/**
	 * Pixels per second, because the velocity is computed with units of 1000. A horizontal fling
	 * faster than this moves one page in the fling's direction, however short the drag was.
	 */
	private static final int SNAP_VELOCITY = 500;
	/**
	 * Duration in milliseconds of every snap animation started by snapToPage.
	 */
	private static final int SNAP_DURATION = 400;

	private MainActivity mLauncher;
	private OnPageIndexChangedListener mListener;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	/**
	 * Kept in 0..count-1 by setPage's callers, which pass either clampPage or the modulo in
	 * snapToPage. With no children it stays 0.
	 */
	private int mCurrentPage = 0;
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	/**
	 * Reset when a drag starts, so the drag is measured from where the slop was passed and the
	 * page does not jump by the slop distance.
	 */
	private float mStartX, mStartY;
	private int mStartScrollX;

	/**
	 * Set true on every down and false as soon as a drag starts; allowLongPress reports it to
	 * whoever handles long presses on pages.
	 */
	private boolean mAllowLongPress = true;
	private boolean mCycleFlipping = false;
	private boolean mFastScroll = false;
	/**
	 * With the default of 2, a vertical drag over the whole height flips three pages.
	 */
	private int mVScaleRatioLevel = 2;
	/**
	 * Wallpaper offsets are set in onScrollChanged only while this is true.
	 */
	private boolean mWMAvailable = false;
	private boolean mWillDrawBorder = false;
	private boolean mWillClearCache = false;
	private int mCacheQuality = View.DRAWING_CACHE_QUALITY_AUTO;

	private boolean mShowFPS = false;
	private Paint mPaint;
	private long mFPSStart = 0;
	private int mFrames = 0;
	private int mFPS = 0;

	public DeskFlipper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.argb(128, 255, 255, 255));
		mPaint.setTextSize(getResources().getDisplayMetrics().density * 16);
	}

	public void setLauncher(MainActivity launcher)
	{
		mLauncher = launcher;
	}

	public void setOnPageIndexChangedListener(OnPageIndexChangedListener l)
	{
		mListener = l;
	}

	public int getCurrentPage()
	{
		return mCurrentPage;
	}

	/**
	 * The listener fires only on a real change, and it reads the new index through getCurrentPage.
	 */
	private void setPage(int page)
	{
		if(page != mCurrentPage)
		{
			mCurrentPage = page;
			if(mListener != null)
				mListener.onPageIndexChanged(this);
		}
	}

	/**
	 * Example with 5 pages: 7 becomes 4 and -1 becomes 0. With no children it returns 0, because
	 * max wins over min(page, -1).
	 */
	private int clampPage(int page)
	{
		return Math.max(0, Math.min(page, getChildCount() - 1));
	}

	public void setCurrentPage(int page)
	{
		// A zero width means no layout yet. An animated snap would then compute a zero delta, so
		// the index is set directly, and onLayout later scrolls to mCurrentPage * w.
		if(getWidth() == 0)
			setCurrentPageDirectly(page);
		else
			snapToPage(clampPage(page));
	}

	public void setCurrentPageDirectly(int page)
	{
		// Any running snap is stopped first, so its last frame cannot overwrite the exact scroll
		// set below.
		stopScroll();
		clearChildrenCache();
		setPage(clampPage(page));
		scrollTo(mCurrentPage * getWidth(), 0);
	}

	public void scrollLeft()
	{
		// At the first page nothing happens unless cycling, in which case snapToPage receives -1.
		if(mCurrentPage > 0 || isCycling())
			snapToPage(mCurrentPage - 1);
	}

	public void scrollRight()
	{
		// At the last page nothing happens unless cycling, in which case snapToPage receives
		// getChildCount().
		if(mCurrentPage < getChildCount() - 1 || isCycling())
			snapToPage(mCurrentPage + 1);
	}

	public void abortScrollAnimation()
	{
		// The page index stays as it is; only the scroll is pinned back onto it. This also undoes
		// a cycling position past an end.
		stopScroll();
		clearChildrenCache();
		scrollTo(mCurrentPage * getWidth(), 0);
	}

	private boolean isCycling()
	{
		// Cycling needs at least two pages; with one page the wrapped page would be the page
		// itself.
		return mCycleFlipping && getChildCount() > 1;
	}

	/**
	 * With cycle flipping the page may be -1 (the last page, shown left of the first) or
	 * getChildCount() (the first page, shown right of the last); the scroll is wrapped back when
	 * it ends.
	 */
	private void snapToPage(int page)
	{
		int count = getChildCount();
		if(count == 0)
			return;
		// A snap that is still running may have left scrollX past an end. wrapScroll moves it to
		// the same picture inside the range before the new delta is measured.
		if(!mScroller.isFinished())
		{
			stopScroll();
			wrapScroll();
		}
		// Example with 3 pages while cycling: page 3 stays 3, setPage receives (3+3)%3 = 0, and
		// the animation runs to 3*w, where dispatchDraw shows page 0. mScrollStep then jumps to
		// 0*w.
		page = isCycling() ? Math.max(-1, Math.min(page, count)) : clampPage(page);
		setPage((page + count) % count);
		// Pages are drawn from their drawing cache during the animation; mScrollStep clears the
		// cache when the animation ends.
		enableChildrenCache();
		int delta = page * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION);
		// Removing first keeps a single frame chain running when a snap restarts mid-way.
		removeCallbacks(mScrollStep);
		postOnAnimation(mScrollStep);
	}

	private void stopScroll()
	{
		mScroller.abortAnimation();
		removeCallbacks(mScrollStep);
	}

	private void snapToDestination(float velocityX)
	{
		int w = getWidth();
		// Math.floor, unlike an int cast, also gives -1 for a negative cycling scroll. With w =
		// 480 and scrollX = 700, page = 1: a fling right (positive) stays on 1, a fling left goes
		// to 2, and a slow release gives floor((700 + 240) / 480) = 1.
		int page = (int) Math.floor((float) getScrollX() / w);
		if(velocityX > SNAP_VELOCITY)
			snapToPage(page);
		else if(velocityX < -SNAP_VELOCITY)
			snapToPage(page + 1);
		else
			snapToPage((int) Math.floor((getScrollX() + w / 2f) / w));
	}

	private void wrapScroll()
	{
		// Example with 3 pages and w = 480, so total = 1440: scrollX -200 becomes 1240, and
		// scrollX 1100 (above 960) becomes -340. The picture is the same, because dispatchDraw
		// paints the wrapped page beside the end.
		int total = getChildCount() * getWidth();
		if(getScrollX() < 0)
			scrollTo(getScrollX() + total, 0);
		else if(total > 0 && getScrollX() > total - getWidth())
			scrollTo(getScrollX() - total, 0);
	}

	private int clampScroll(int x)
	{
		int w = getWidth();
		int count = getChildCount();
		// While cycling the scroll may reach one page past either end (-w to count*w). Otherwise
		// it is 0 to (count-1)*w, and with no children it is always 0.
		if(isCycling())
			return Math.max(-w, Math.min(x, count * w));
		return Math.max(0, Math.min(x, (count - 1) * w));
	}

	/**
	 * Moves the running snap on by one frame; at its end the scroll is wrapped back from a
	 * cycling position onto the current page.
	 */
	private final Runnable mScrollStep = new Runnable()
	{
		public void run()
		{
			// computeScrollOffset stays true while the animation runs. Each frame reposts the
			// runnable with postOnAnimation.
			if(mScroller.computeScrollOffset())
			{
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			}
			else
			{
				// mCurrentPage was already wrapped by snapToPage, so a snap that ended at count*w
				// or -w is moved onto the real page without a visible change.
				scrollTo(mCurrentPage * getWidth(), 0);
				clearChildrenCache();
			}
		}
	};

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		IBinder token = getWindowToken();
		int count = getChildCount();
		// A window token is needed, so nothing is sent before the view is attached; a single page
		// gives no offset range.
		if(mWMAvailable && token != null && count > 1 && getWidth() > 0)
		{
			WallpaperManager wm = WallpaperManager.getInstance(getContext());
			// Example with 5 pages, w = 480 and l = 960: offset = 960 / 1920 = 0.5, with steps of
			// 0.25. A cycling scroll past either end falls outside 0..1, hence the clamp.
			float offset = (float) l / ((count - 1) * getWidth());
			wm.setWallpaperOffsetSteps(1.0f / (count - 1), 0);
			wm.setWallpaperOffsets(token, Math.max(0, Math.min(offset, 1)), 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Every child is measured to exactly this view's full size, so each page fills one screen
		// width.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for(int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int w = r - l;
		for(int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// A GONE child is not laid out but still keeps its slot i, so the pages after it do
			// not shift.
			if(child.getVisibility() != GONE)
				child.layout(i * w, 0, (i + 1) * w, b - t);
		}
		// The scroll is pinned only while idle, so a layout pass during a drag or a snap does not
		// jump.
		if(mScroller.isFinished() && mTouchState == TOUCH_STATE_REST)
			scrollTo(mCurrentPage * w, 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		int count = getChildCount();
		int w = getWidth();
		long time = getDrawingTime();
		// While cycling past an end, the page from the other end is drawn beside it.
		if(isCycling() && getScrollX() < 0)
		{
			canvas.save();
			canvas.translate(-count * w, 0);
			drawChild(canvas, getChildAt(count - 1), time);
			canvas.restore();
		}
		else if(isCycling() && getScrollX() > (count - 1) * w)
		{
			canvas.save();
			canvas.translate(count * w, 0);
			drawChild(canvas, getChildAt(0), time);
			canvas.restore();
		}
		if(mWillDrawBorder)
		{
			for(int i = 0; i < count; i++)
			{
				View child = getChildAt(i);
				canvas.drawRect(child.getLeft() + 1, child.getTop() + 1,
						child.getRight() - 1, child.getBottom() - 1, mPaint);
			}
		}
		if(mShowFPS)
		{
			long now = SystemClock.uptimeMillis();
			mFrames++;
			if(now - mFPSStart >= 1000)
			{
				// Example: 45 frames over 1500 ms give 45 * 1000 / 1500 = 30. The rate is
				// recomputed at most once per second.
				mFPS = (int) (mFrames * 1000 / (now - mFPSStart));
				mFrames = 0;
				mFPSStart = now;
			}
			mPaint.setStyle(Paint.Style.FILL);
			// The canvas is in scrolled coordinates, so adding getScrollX keeps the text on the
			// visible page.
			canvas.drawText("FPS: " + mFPS, getScrollX() + mPaint.getTextSize(),
					mPaint.getTextSize() * 2, mPaint);
			// mPaint is shared with the page borders, which need STROKE.
			mPaint.setStyle(Paint.Style.STROKE);
		}
	}

	private void enableChildrenCache()
	{
		for(int i = 0; i < getChildCount(); i++)
			getChildAt(i).setDrawingCacheQuality(mCacheQuality);
		setChildrenDrawingCacheEnabled(true);
		setChildrenDrawnWithCacheEnabled(true);
	}

	private void clearChildrenCache()
	{
		// Drawing from the cache always stops, but the caches are destroyed only when
		// mWillClearCache is set.
		setChildrenDrawnWithCacheEnabled(false);
		if(mWillClearCache)
		{
			setChildrenDrawingCacheEnabled(false);
			for(int i = 0; i < getChildCount(); i++)
				getChildAt(i).destroyDrawingCache();
		}
	}

	/**
	 * Starts a horizontal scroll, or a fast scroll with a vertical drag, once the touch has moved
	 * past the slop; intercepting then cancels the pressed page's pending long press.
	 */
	private void checkStartScroll(float x, float y)
	{
		float dx = Math.abs(x - mStartX);
		float dy = Math.abs(y - mStartY);
		// The larger axis wins. Example with slop 16: dx = 20 and dy = 10 start a horizontal
		// scroll. A vertical drag counts only when fast scroll is on.
		if(dx > mTouchSlop && dx > dy)
			mTouchState = TOUCH_STATE_SCROLLING;
		else if(mFastScroll && dy > mTouchSlop && dy > dx)
			mTouchState = TOUCH_STATE_FAST_SCROLLING;
		else
			return;
		mStartX = x;
		mStartY = y;
		mStartScrollX = getScrollX();
		mAllowLongPress = false;
		enableChildrenCache();
	}

	private void touchDown(float x, float y)
	{
		mStartX = x;
		mStartY = y;
		mAllowLongPress = true;
		// A down during a running snap catches the page. The state goes straight to SCROLLING, so
		// onInterceptTouchEvent returns true for that down and the children never see the gesture.
		if(!mScroller.isFinished())
		{
			stopScroll();
			wrapScroll();
			mStartScrollX = getScrollX();
			mTouchState = TOUCH_STATE_SCROLLING;
		}
		else
		{
			mTouchState = TOUCH_STATE_REST;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		int action = ev.getActionMasked();
		// Once a drag is recognised, moves are claimed at once without more tracking here;
		// onTouchEvent tracks them instead.
		if(action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST)
			return true;
		if(mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
			touchDown(ev.getX(), ev.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			checkStartScroll(ev.getX(), ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		}
		// True as soon as the state leaves REST; the child then gets a cancel, and the rest of the
		// gesture comes to onTouchEvent.
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// The events also arrive here when no child took the down, so the down handling and the
		// slop check are repeated here.
		if(mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		float y = ev.getY();
		switch(ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// A down taken over from a running scroll was handled in onInterceptTouchEvent.
			if(mTouchState == TOUCH_STATE_REST)
				touchDown(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if(mTouchState == TOUCH_STATE_REST)
				checkStartScroll(x, y);
			if(mTouchState == TOUCH_STATE_SCROLLING)
			{
				// Moving the finger left gives mStartX - x > 0, which scrolls towards the next
				// page.
				scrollTo(clampScroll(mStartScrollX + (int) (mStartX - x)), 0);
			}
			else if(mTouchState == TOUCH_STATE_FAST_SCROLLING && getHeight() > 0)
			{
				// A drag over the whole height flips (level + 1) pages; dragging up goes forward.
				float ratio = (float) getWidth() * (mVScaleRatioLevel + 1) / getHeight();
				// Example with height 800, width 480 and level 2: ratio = 480 * 3 / 800 = 1.8, so
				// an upward drag of 200 px adds 360 to the scroll.
				scrollTo(clampScroll(mStartScrollX + (int) ((mStartY - y) * ratio)), 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if(mTouchState == TOUCH_STATE_SCROLLING)
			{
				// Units of 1000 give pixels per second, the unit SNAP_VELOCITY is given in.
				mVelocityTracker.computeCurrentVelocity(1000);
				snapToDestination(mVelocityTracker.getXVelocity());
			}
			else if(mTouchState == TOUCH_STATE_FAST_SCROLLING)
			{
				// A fast scroll ignores velocity and snaps to the nearest page.
				snapToDestination(0);
			}
			mTouchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			if(mTouchState != TOUCH_STATE_REST)
				snapToDestination(0);
			mTouchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		}
		return true;
	}

	private void releaseVelocityTracker()
	{
		if(mVelocityTracker != null)
		{
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	public void addInScreen(View child, int page, int cellX, int cellY, int spanX, int spanY)
	{
		// page must be the index of an existing DeskPage child; the cells are marked occupied so
		// later placement sees them taken.
		DeskPage deskPage = (DeskPage) getChildAt(page);
		deskPage.addView(child, new DeskPage.LayoutParams(cellX, cellY, spanX, spanY));
		setOccupied(deskPage, cellX, cellY, spanX, spanY, true);
	}

	public void addInScreenWithAnim(View child, int page, int cellX, int cellY, int spanX, int spanY)
	{
		addInScreen(child, page, cellX, cellY, spanX, spanY);
		child.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.b2s_scalein));
	}

	public void setOccupied(int page, int cellX, int cellY, int spanX, int spanY, boolean occupied)
	{
		setOccupied((DeskPage) getChildAt(page), cellX, cellY, spanX, spanY, occupied);
	}

	/**
	 * mOccupied is indexed [row][column], so cellY picks the row.
	 */
	public void setOccupied(DeskPage page, int cellX, int cellY, int spanX, int spanY, boolean occupied)
	{
		boolean[][] cells = page.mOccupied;
		// Spans are cut at the grid's edge. Example on a 4x4 grid: cellX 3 with spanX 2 marks only
		// column 3.
		for(int i = cellY; i < Math.min(cellY + spanY, cells.length); i++)
			for(int j = cellX; j < Math.min(cellX + spanX, cells[i].length); j++)
				cells[i][j] = occupied;
	}

	public void showGridCrossIndicator()
	{
		setGridCrossIndicator(true);
	}

	public void hideGridCrossIndicator()
	{
		setGridCrossIndicator(false);
	}

	private void setGridCrossIndicator(boolean show)
	{
		for(int i = 0; i < getChildCount(); i++)
		{
			DeskPage page = (DeskPage) getChildAt(i);
			page.setShowGridIntersection(show);
			// Each page is redrawn at once to show or hide the intersections.
			page.invalidate();
		}
	}

	public boolean allowLongPress()
	{
		return mAllowLongPress;
	}

	public void setAllowLongPress(boolean allow)
	{
		mAllowLongPress = allow;
	}

	public void setCycleFlipping(boolean cycle)
	{
		mCycleFlipping = cycle;
	}

	public void setFastScroll(boolean fastScroll)
	{
		mFastScroll = fastScroll;
	}

	/**
	 * The level is the index in the fast scroll sensitivity list of the settings; a higher level
	 * flips more pages for the same vertical drag.
	 */
	public void setVScaleRatioLevel(int level)
	{
		// A negative level is treated as 0, which gives one page per full-height drag.
		mVScaleRatioLevel = Math.max(0, level);
	}

	public void setShowFPS(boolean show)
	{
		mShowFPS = show;
		// Redrawn at once so the counter appears or vanishes without waiting for a scroll.
		invalidate();
	}

	public void setWMAvailable(boolean available)
	{
		mWMAvailable = available;
	}

	public void setWillDrawBorder(boolean draw)
	{
		mWillDrawBorder = draw;
		// Redrawn at once so the borders appear or vanish immediately.
		invalidate();
	}

	public void setWillClearCacheAfterScrolling(boolean clear)
	{
		mWillClearCache = clear;
	}

	public void setCacheQuality(int quality)
	{
		mCacheQuality = quality;
	}
}
