/*
 * A TextView that can paint a glow outline behind its content while pressed or selected. Once the
 * outline effect is set, or the compound drawables change, a posted runnable turns the view's
 * drawing cache into an outline bitmap using PicUtil. draw paints that bitmap first, then the
 * normal TextView content over it, so only the outer glow stays visible.
 */
package com.ixdalia.SlideOnDesk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class IconTextView extends TextView 
{	
	private int radius;
	private int color;
	private Context context;
	
	static final int EFFECT_NONE = 0;
	static final int EFFECT_SHADOWOUTLINE = 1;
	
	private int effectType = EFFECT_NONE;
	
	private Paint normalPaint = null;
	
	/**
	 * Stays null until the posted runnable builds it, and draw skips the glow while it is null.
	 */
	private Bitmap outlineBitmap = null;
	
	private final static int alpha = 0xFF;
	
	/**
	 * Posted instead of run directly, so it runs later on the UI thread. If no cache exists by
	 * then, the outline stays null.
	 */
	private Runnable refreshOutlineRunnable = new Runnable()
	{
		public void run() 
		{	
			outlineBitmap = null;
			setBackgroundDrawable(null);
			Bitmap drawingCache = getDrawingCache();
			if(drawingCache != null)
				outlineBitmap = PicUtil.generateShadowOutlineOuterBitmap(drawingCache, 
						radius, color, alpha, true);
		}
	};

	public IconTextView(Context context) 
	{
		super(context);
		this.context = context;
		init();
	}
	
	public IconTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public IconTextView(Context context, AttributeSet attrs,int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private void init()
	{
		radius = (int) context.getResources().getDimension(R.dimen.blurmask_shadow_radius);
		color = context.getResources().getColor(R.color.white);
	}
	
	
	
	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, 
			Drawable top, Drawable right, Drawable bottom)
	{
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		// Rebuilds the cache at once so the posted refresh reads an image that shows the new
		// drawables.
		setDrawingCacheEnabled(true);
		destroyDrawingCache();
		buildDrawingCache();
		invalidate();
		if(effectType == EFFECT_SHADOWOUTLINE)
		{
			post(refreshOutlineRunnable);
		}
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		int []states = getDrawableState();
		
		boolean pressed = false;
		boolean selected = false;
		// Only these two states matter; whichever of them is present turns on the glow.
		for(int i : states)
		{
			if(i == android.R.attr.state_pressed)
			{
				pressed = true;
			}
			else if(i == android.R.attr.state_selected)
			{
				selected = true;
			}
		}
		
		if(effectType > EFFECT_NONE)
		{
			// The paint is created once, the first time an effect is drawn.
			if(normalPaint == null)
			{
				normalPaint = new Paint();
				normalPaint.setFilterBitmap(true);
				normalPaint.setAntiAlias(true);
			}
			
			switch(effectType)
			{
			case EFFECT_SHADOWOUTLINE:
				if(outlineBitmap != null && (pressed || selected))
					canvas.drawBitmap(outlineBitmap, 0, 0, normalPaint);
				break;
			default:
				break;
			}
		}
		
		super.draw(canvas);
	}
	
	public void setEffectType(int type)
	{
		effectType = type;
		switch(effectType)
		{
		case EFFECT_SHADOWOUTLINE:
			// Setting any other type leaves the old outline bitmap in place, but draw ignores it.
			post(refreshOutlineRunnable);		
			break;
		default:
			break;
		}
	}
}
