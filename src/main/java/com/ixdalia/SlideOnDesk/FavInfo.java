/*
 * Holds a favourite's id, which is -1 until one is set, and its name. Favourites sort by the
 * default locale's collation of names.
 */
package com.ixdalia.SlideOnDesk;

import java.text.Collator;

public class FavInfo implements Comparable<FavInfo>
{
	long id;
	String name;
	
	public FavInfo()
	{
		this.id = -1;
		this.name = null;
	}
	
	public int compareTo(FavInfo another)
	{
		return Collator.getInstance().compare(name, another.name);
	}
}
