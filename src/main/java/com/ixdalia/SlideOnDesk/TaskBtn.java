/*
 * Image button with no behaviour of its own; its three constructors pass through, so it works from
 * code or inflated XML with attributes and style.
 */
package com.ixdalia.SlideOnDesk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class TaskBtn extends ImageButton 
{
	public TaskBtn(Context context)
	{
		super(context);
	}
	
	public TaskBtn(Context context,AttributeSet attrs)
	{
		super(context,attrs);
	}
	
	public TaskBtn(Context context,AttributeSet attrs,int defStyle)
	{
		super(context,attrs,defStyle);
	}	
}
