/*
 * Holds one skin's title, file names and preview drawables. Lists of skins sort by title with the
 * default locale's Collator, while equality and hashCode depend only on fullFileName, so two skins
 * with the same title compare as 0 yet stay unequal.
 */
package com.ixdalia.SlideOnDesk;

import android.graphics.drawable.Drawable;

import java.text.Collator;

class SkinInfo implements Comparable<SkinInfo>
{
	CharSequence title=null;
	String fileName=null;
	String fullFileName=null;
	Drawable preview=null;
	Drawable previewThumb=null;
	
	@Override
	public int compareTo(SkinInfo o)
	{
		int result;
		// A fresh Collator for the default locale is fetched on every comparison.
		Collator col=Collator.getInstance();
		String t1=title.toString();
		String t2=o.title.toString();
		result=col.compare(t1,t2);
		return result;
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean result;
		if(this==o)
		{
			result=true;
		}
		else if(!(o instanceof SkinInfo))
		{
			result=false;
		}
		else
		{
			SkinInfo thatInfo=(SkinInfo)o;
			result=fullFileName.equals(thatInfo.fullFileName);
		}
		return result;
	}
	
	@Override
	public int hashCode()
	{
		int result=0;
		// With a seed of 0 this equals fullFileName's own hash, or 0 when it is null.
		result=31*result+(fullFileName!=null?fullFileName.hashCode():0);
		return result;
	}
}
