package com.ixdalia.SlideOnDesk;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class PicUtil {
	
	private final static int NO_TRANSPARENT = 255;
	
	/**
	 * Convert Drawable to Bitmap.
	 * <br/>
	 * <b>Warning:</b> Some drawables may not exactly resample the source image.
	 * 
	 * @param drawable drawable to convert
	 * @return Converted bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		return drawableToBitmap(drawable, false);
	}
	
	/**
	 * Convert Drawable to Bitmap.
	 * <br/>
	 * <b>Warning:</b> Some drawables may not exactly resample the source image.
	 * 
	 * @param drawable drawable to convert
	 * @param highQuality if true, the bitmap will have
	 * 			a higher quality (ARGB_8888)
	 * @return Converted bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, boolean highQuality) {
		// Drawables with no intrinsic size report -1, and createBitmap rejects a width or height
		// of 0 or less, so such a drawable is drawn into one pixel.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		// Any non-opaque drawable always gets ARGB_8888 so its alpha survives. Opaque ones drop to
		// RGB_565, at 2 bytes per pixel instead of 4, unless highQuality is set.
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				drawable.getOpacity() != PixelFormat.OPAQUE
				? Bitmap.Config.ARGB_8888 : highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// draw() paints into the drawable's bounds, so the bounds must cover the new bitmap first.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Zoom the drawable.
	 * 
	 * @param drawable the drawable to zoom
	 * @param w zoom width in pixels
	 * @param h zoom height in pixels
	 * @return the zoomed drawable
	 */
	public static Drawable zoomDrawable(Drawable drawable, int w, int h)
	{
		if (drawable == null)
			return null;
	    
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		
		// The same instance is returned, not a copy, when the size already matches.
		if (width == w && height == h)
			return drawable;

	    Bitmap oldbmp = drawableToBitmap(drawable);
	    Bitmap newbmp = Bitmap.createScaledBitmap(oldbmp, w, h, true);  
	    // A density of 0 means no density, so the BitmapDrawable is not rescaled again for the
	    // screen density.
	    newbmp.setDensity(0);
	    
	    return new BitmapDrawable(newbmp);
	}
	
	/**
	 * Zoom the bitmap.
	 * 
	 * @param bmap the bitmap to zoom
	 * @param w zoom width in pixels
	 * @param h zoom height in pixels
	 * @return the zoomed bitmap
	 */
	public static Bitmap zoomBitmap(Bitmap bmap, int w, int h)
	{
		if (bmap == null)
			return null;
	
	    Bitmap newbmp = null;

		int width = bmap.getWidth();
		int height = bmap.getHeight();
	    Matrix matrix = new Matrix();   
	    // The factors are per axis and the aspect ratio is not kept. For example, 200x100 to 50x50
	    // gives 0.25 and 0.5.
	    float scaleWidth = ((float)w / width);   
	    float scaleHeight = ((float)h / height);
		matrix.postScale(scaleWidth, scaleHeight);
		newbmp = Bitmap.createBitmap(bmap, 0, 0, width, height, matrix, true);
	    
	    return newbmp;
	}
	
	/**
	 * Lessen a bitmap.
	 * 
	 * @param oldbmp the bitmap to operate on
	 * @param w zoom width in pixels
	 * @param h zoom height in pixels
	 * @return the lessened bitmap
	 */
	public static Bitmap lessenBitmap(Bitmap oldbmp, int w, int h, boolean compatibilityMode)
	{
		if (oldbmp == null)
			return null;
		
	    // With no conversion and matching size, the input instance itself is returned.
	    Bitmap newbmp = oldbmp;

		int width = oldbmp.getWidth();
		int height = oldbmp.getHeight();
		
		// The image is flattened onto white in RGB_565, so transparent pixels become white. Once
		// converted, oldbmp is recycled and the caller must not use it again.
		if (compatibilityMode && oldbmp.getConfig() != Bitmap.Config.RGB_565) {
			Paint pNormal = new Paint();
			pNormal.setAntiAlias(true);
			newbmp = Bitmap.createBitmap(oldbmp.getWidth(), oldbmp.getHeight(), Bitmap.Config.RGB_565);
			Canvas c = new Canvas(newbmp);
			c.drawColor(0xffffffff);
			c.drawBitmap(oldbmp, 0, 0, pNormal);
			oldbmp.recycle();
		}
		
		if (width != w || height != h)
			newbmp = Bitmap.createScaledBitmap(newbmp, w, h, true);
	    
	    return newbmp;
	}
	
	
	/**
	 * Make a bitmap rounded.
	 * 
	 * @param bitmap the bitmap to make rounded
	 * @param pixels corner radius in pixels
	 * @return the rounded bitmap
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = pixels;
		paint.setAntiAlias(true);
		// Order matters. Clear to transparent, draw the opaque rounded mask, then draw the source
		// with SRC_IN so it keeps only the pixels where the mask is.
		canvas.drawARGB(0, 0, 0, 0);
		// Only the paint's full alpha matters here, since SRC_IN drops the mask's colour.
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
	
	/**
	 * Generate a shadow for a drawable.
	 * 
	 * @param drawable to generate shadow for
	 * @param radius blur radius of the shadow in pixels
	 * @param color of the shadow
	 * @param alpha of the shadow
	 * @param keepBounds make the output bitmap keep same
	 * 		bounds with the original drawable
	 * @return drawable with shadow
	 */
	public static Drawable generateShadowOutlineDrawable(Drawable drawable, int radius, int color, int alpha, boolean keepBounds)
	{
		BlurMaskFilter bMask = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
		Paint p = new Paint();
		p.setFilterBitmap(true);
		p.setAntiAlias(true);
		p.setMaskFilter(bMask);
		
		Bitmap oriBitmap = PicUtil.drawableToBitmap(drawable);
		// The blurred alpha can be larger than the source because the blur spreads past the edges.
		// The offsets written into the array are ignored, and the source is centred instead.
		Bitmap extractAlpha = oriBitmap.extractAlpha(p, new int[2]);
		p.setStyle(Paint.Style.FILL);
		// An alpha-only bitmap is drawn in the paint's colour, and that gives the shadow its tint.
		p.setColor(color);
		p.setAlpha(alpha);
		p.setMaskFilter(null);
		Bitmap dest = Bitmap.createBitmap(extractAlpha.getWidth(), extractAlpha.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dest);
		c.drawBitmap(extractAlpha, (dest.getWidth()-extractAlpha.getWidth())/2, (dest.getHeight()-extractAlpha.getHeight())/2, p);
		// Alpha is reset so the source is drawn unfaded over the shadow.
		p.setAlpha(NO_TRANSPARENT);
		// The source is centred over its shadow. For example, a 68-pixel dest with a 48-pixel
		// source gives an offset of (68-48)/2 = 10.
		c.drawBitmap(oriBitmap, (dest.getWidth()-oriBitmap.getWidth())/2, (dest.getHeight()-oriBitmap.getHeight())/2, p);
		// The whole composite is scaled down to the source size, so the image shrinks along with
		// its shadow.
		if (keepBounds)
			dest = PicUtil.zoomBitmap(dest, oriBitmap.getWidth(), oriBitmap.getHeight());
		return new BitmapDrawable(dest);
	}
	
	/**
	 * Generate an outer shadow for a drawable.
	 * 
	 * @param drawable to generate shadow for
	 * @param radius blur radius of the shadow in pixels
	 * @param color of the shadow
	 * @param alpha of the shadow
	 * @param keepBounds make the output bitmap keep same
	 * 		bounds with the original drawable
	 * @return bitmap with shadow
	 */
	public static Bitmap generateShadowOutlineOuterBitmap(Drawable drawable, int radius, int color, int alpha, boolean keepBounds)
	{
		return generateShadowOutlineOuterBitmap(PicUtil.drawableToBitmap(drawable), radius, color, alpha, keepBounds);
	}
	
	/**
	 * Generate an outer shadow for a bitmap.
	 * 
	 * @param bitmap the source bitmap to generate shadow for
	 * @param radius in pixels
	 * @param color of the shadow
	 * @param alpha of the shadow
	 * @param keepBounds make the output bitmap keep same
	 * 		bounds with the original bitmap
	 * @return bitmap with shadow
	 */
	public static Bitmap generateShadowOutlineOuterBitmap(Bitmap bitmap, int radius, int color, int alpha, boolean keepBounds)
	{
		// OUTER keeps only the blur outside the shape, so the output holds just the halo and not
		// the source pixels.
		BlurMaskFilter bMask = new BlurMaskFilter(radius, BlurMaskFilter.Blur.OUTER);
		Paint p = new Paint();
		p.setFilterBitmap(false);
		p.setAntiAlias(true);
		p.setMaskFilter(bMask);
		
		Bitmap oriBitmap = bitmap;
		Bitmap extractAlpha = oriBitmap.extractAlpha(p, new int[2]);
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		p.setAlpha(alpha);
		p.setMaskFilter(null);
		Bitmap dest;
		// Here keepBounds crops instead of scaling. The offset goes negative, for example
		// (48-68)/2 = -10, which trims the outer edges of the halo.
		if (keepBounds)
			dest = Bitmap.createBitmap(oriBitmap.getWidth(), oriBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		else
			dest = Bitmap.createBitmap(extractAlpha.getWidth(), extractAlpha.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dest);
		c.drawBitmap(extractAlpha, (dest.getWidth()-extractAlpha.getWidth())/2, (dest.getHeight()-extractAlpha.getHeight())/2, p);
		return dest;
	}
	
	
	/**
	 * Generate a drawable with states
	 * 
	 * @param normal standard drawable
	 * @param pressed state pressed
	 * @param selected state selected
	 * @param focused state focused
	 * @return drawable with states described
	 */
	public static StateListDrawable generateStatesDrawable(Drawable normal, Drawable pressed, Drawable selected, Drawable focused)
	{
		// A StateListDrawable uses the first entry that matches. Pressed wins over selected, which
		// wins over focused. The empty state set matches everything, so normal must be added last.
		StateListDrawable states = new StateListDrawable();
		
		if (pressed != null)
			states.addState(new int[]{android.R.attr.state_pressed}, pressed);
		if (selected != null)
			states.addState(new int[]{android.R.attr.state_selected}, selected);
		if (focused != null)
			states.addState(new int[]{android.R.attr.state_focused}, focused);
		if (normal != null)
			states.addState(new int[0], normal);
		return states;
	}
}
