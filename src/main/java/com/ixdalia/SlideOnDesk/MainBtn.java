/*
 * An ImageView subclass that adds no behaviour. The two-argument constructor lets it be inflated
 * from XML layouts.
 */
package com.ixdalia.SlideOnDesk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MainBtn extends ImageView
{
	
	public MainBtn(Context context, AttributeSet attrs) 
	{
		super(context, attrs); 
	}
	
	public MainBtn(Context context) 
	{
		super(context);
	}
}
