/*
 * A HorizontalScrollView with only the inflation constructor, so layouts can name it; it adds no
 * behaviour.
 */
package com.ixdalia.SlideOnDesk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroller of the portrait sidebar and of the page previews.
 */
public class SidebarHScroll extends HorizontalScrollView
{
	public SidebarHScroll(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
