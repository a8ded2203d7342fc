/*
 * A ScrollView with only the inflation constructor, so layouts can name it; it adds no behaviour.
 */
package com.ixdalia.SlideOnDesk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The vertical scroller of the landscape sidebar.
 */
public class SidebarVScroll extends ScrollView
{
	public SidebarVScroll(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
