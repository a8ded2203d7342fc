/*
 * onInterceptTouchEvent sees each event before the widget's views. A down posts mCheckForLongPress
 * after the long-press timeout, and a move past the slop, an up or a cancel removes it. When the
 * check runs, performLongClick calls the listener once for the gesture; from then on interception
 * returns true, so the widget's views get a cancel and nothing more. cancelLongPress also drops
 * the pending check.
 */
package com.ixdalia.SlideOnDesk;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A widget on the desktop. The widget's own views take the touches, so a long press is watched
 * for here, while intercepting, and handed to the long-click listener set by the desktop.
 */
public class LauncherAppWidgetHostView extends AppWidgetHostView
{
	/**
	 * Reset on every down, so each gesture may long-click once.
	 */
	private boolean mHasPerformedLongPress = false;
	private float mDownX, mDownY;
	private int mTouchSlop;

	private final Runnable mCheckForLongPress = new Runnable()
	{
		public void run()
		{
			// The view may have been taken off the desktop before the timeout; then no long click
			// is made.
			if(getParent() != null)
				performLongClick();
		}
	};

	public LauncherAppWidgetHostView(Context context)
	{
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch(ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mHasPerformedLongPress = false;
			mDownX = ev.getX();
			mDownY = ev.getY();
			postDelayed(mCheckForLongPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			// The slop is measured from the down point on each axis separately, and crossing it on
			// either one cancels the press.
			if(Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop)
				removeCallbacks(mCheckForLongPress);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mCheckForLongPress);
			break;
		}
		// After a long press the rest of the gesture is kept from the widget's views.
		return mHasPerformedLongPress;
	}

	/**
	 * When no widget view took the touch this view's own long press runs too; a gesture gets one
	 * long click only.
	 */
	@Override
	public boolean performLongClick()
	{
		if(!mHasPerformedLongPress)
			mHasPerformedLongPress = super.performLongClick();
		return mHasPerformedLongPress;
	}

	/** Shown by the host in place of a widget that could not be loaded. */
	@Override
	protected View getErrorView()
	{
		// Inflated against this view for its layout params but not attached; the host adds it
		// itself.
		return LayoutInflater.from(getContext()).inflate(R.layout.appwidget_error, this, false);
	}

	@Override
	public void cancelLongPress()
	{
		super.cancelLongPress();
		removeCallbacks(mCheckForLongPress);
	}
}
