/*
 * The caller builds the view with a cropped copy of a bitmap, then calls show with a window token
 * and the touch point, move on every drag step, and remove at the end. move and getLocation need
 * show first, because mLayoutParams is made there. The window's corner is the touch point minus
 * the registration point, with the status bar height added to y to turn DragLayer coordinates into
 * screen coordinates.
 */
package com.ixdalia.SlideOnDesk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * The picture of a dragged item, floating in a panel window of its own above the activity.
 * The registration point is where the finger sits inside the picture; DragLayer passes touch
 * points in its own coordinates, which start below the status bar, while the window and
 * getLocation are in screen coordinates.
 */
public class DragView extends View
{
	private Bitmap mBitmap;
	private Paint mPaint;
	private int mRegistrationX;
	private int mRegistrationY;
	/**
	 * The status bar height read from Main, added to every y so the picture stays under the
	 * finger.
	 */
	private int mOffsetY;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;

	/**
	 * The picture is the part (left, top, width, height) of bitmap, copied because the caller
	 * destroys the drawing cache it came from.
	 */
	public DragView(Context context, Bitmap bitmap, int registrationX, int registrationY,
			int left, int top, int width, int height)
	{
		super(context);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Bitmap.createBitmap throws if the given rectangle reaches outside the source bitmap.
		mBitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
		mRegistrationX = registrationX;
		mRegistrationY = registrationY;
		// The application context must be Main, or this cast fails.
		mOffsetY = ((Main) context.getApplicationContext()).statusBarHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The view is exactly the bitmap's size, so the WRAP_CONTENT window fits it.
		setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// mPaint is null until setPaint, which draws the bitmap with the default paint.
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
	}

	public void setPaint(Paint paint)
	{
		mPaint = paint;
		invalidate();
	}

	public void show(IBinder windowToken, int touchX, int touchY)
	{
		// Example with registration point (30, 40), touch point (200, 300) and a status bar of 50:
		// the window goes to (170, 310). NOT_TOUCHABLE lets touches fall through to the activity
		// below, which keeps receiving the drag; NO_LIMITS lets the picture go partly off screen.
		mLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				touchX - mRegistrationX, touchY - mRegistrationY + mOffsetY,
				WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		// LEFT | TOP makes x and y offsets from the screen's top left corner, which getLocation
		// depends on.
		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		mLayoutParams.token = windowToken;
		mLayoutParams.setTitle("DragView");
		mWindowManager.addView(this, mLayoutParams);
	}

	public void move(int touchX, int touchY)
	{
		mLayoutParams.x = touchX - mRegistrationX;
		mLayoutParams.y = touchY - mRegistrationY + mOffsetY;
		mWindowManager.updateViewLayout(this, mLayoutParams);
	}

	/**
	 * Gives the screen position of the picture's top left corner.
	 */
	public void getLocation(int[] location)
	{
		location[0] = mLayoutParams.x;
		location[1] = mLayoutParams.y;
	}

	public void remove()
	{
		// Valid only after show has added the view to the window manager.
		mWindowManager.removeView(this);
	}
}
