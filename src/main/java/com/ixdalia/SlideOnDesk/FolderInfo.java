/*
 * Holds a folder's container, screen index and title. compareTo orders by screen first, collating
 * the numbers as text so that screen 10 sorts before screen 2. It then orders by title within one
 * screen.
 */
package com.ixdalia.SlideOnDesk;

import java.text.Collator;

public class FolderInfo implements Comparable<FolderInfo>
{
	long container;
	int screen;
	CharSequence title;
	
	public FolderInfo()
	{
		container = 0;
		screen = -1;
		title = null;
	}
	
	public int compareTo(FolderInfo another)
	{
		return (screen != another.screen) ?
				(Collator.getInstance().compare(String.valueOf(screen), String.valueOf(another.screen))) :
				(Collator.getInstance().compare(title, another.title));
	}
}
