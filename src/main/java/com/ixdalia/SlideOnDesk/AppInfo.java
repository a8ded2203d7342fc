/*
 * Data for one launchable item, such as an app icon, task button, favourite, shortcut, widget or
 * folder entry, chosen by its type bits. It holds the title, launch intent, icon, container and
 * database-style id. setActivity builds the launcher intent. The copy constructor duplicates
 * another item. Items sort by locale-aware title, and equality uses the title plus the intent's
 * component class.
 */
package com.ixdalia.SlideOnDesk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.text.Collator;

/**
 * Represents an application item.
 */
class AppInfo implements Comparable<AppInfo>
{
	/**
	 * The application name.
	 */
	CharSequence title;
	
	/**
	 * The intent used to start the application.
	 */
	Intent intent;
	
	/**
	 * The application icon.
	 */
	Drawable icon;
	
	/**
	 * Each type is a distinct bit from 0x01 up to 0x100, so values can be OR-ed into a mask and
	 * tested with AND; TYPE_NONE (0) sets no bit.
	 */
	static final int TYPE_NONE = 0x00;
	static final int TYPE_APPICON = 0x01;
	static final int TYPE_TASKBTN = 0x02;
	static final int TYPE_RECENTITEM = 0x04;
	static final int TYPE_FAVITEM = 0x08;
	static final int TYPE_STICKEDITEM = 0x10;
	static final int TYPE_SHORTCUTITEM = 0x20;
	static final int TYPE_WIDGETITEM = 0x40;
	static final int TYPE_FOLDER = 0x80;
	static final int TYPE_FOLDERITEM = 0x100;
	
	boolean filtered;
	
	private int type = TYPE_NONE;
	long container;
	long id;
	
	ApplicationInfo aInfo;
	String pkg;
	
	/**
	 * Creates the application intent based on a component name and various launch flags.
	 * 
	 * @param className the class name of the component representing the intent
	 * @param launchFlags the launch flags
	 */
	final void setActivity(ComponentName className, int launchFlags)
	{
		// Makes a MAIN/LAUNCHER intent aimed at the exact component; setFlags replaces any earlier
		// flags rather than adding to them.
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		intent.setFlags(launchFlags);
	}
	
	public int getType() 
	{
		return type;
	}
	
	public void setType(int type) 
	{
		this.type = type;
	}


	public AppInfo(AppInfo info)
	{
		// The title, aInfo and icon are shared with the source, while pkg and intent get new
		// objects. mutate() stops the icon from sharing state with other drawables from the same
		// resource, but it stays the same drawable object as info.icon.
		if(info.title != null)
			title = info.title;
		if(info.pkg != null)
			pkg = new String(info.pkg);
		if(info.intent != null)
			intent = new Intent(info.intent);
		if(info.icon != null)	
			icon = info.icon.mutate();
		filtered = info.filtered;
		
		container = info.container;
		id = info.id;
		setType(info.getType());
		aInfo = info.aInfo;
	}

	public int compareTo(AppInfo another)
	{
		// Uses the collator for the current default locale, so the order follows that language's
		// rules. A null title on either side throws.
		return Collator.getInstance().compare(title.toString(), another.title.toString());
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(!(o instanceof AppInfo)) return false;
		AppInfo ai = (AppInfo) o;
		// The icon and the other fields do not count here. This throws if either title, intent or
		// component is null.
		if(!title.equals(ai.title)) return false;
		if(!this.intent.getComponent().getClassName().equals(ai.intent.getComponent().getClassName())) return false;
		return true;
	}
	
	@Override
	public int hashCode()
	{
		int result;
		result = (title != null ? title.hashCode() : 0);
		String clsnm = (intent != null ? intent.getComponent().getClassName() : null);
		result = 31 * result + (clsnm != null ? clsnm.hashCode() : 0);
		// Mixes title, class name and icon hash, using factors 31 and 15.
		result = 15 * result + (icon != null ? icon.hashCode() : 0);
		return result;
	}
	
	public AppInfo()
	{
		title = null;
		pkg = null;
		intent = null;
		icon = null;
		filtered = false;
		type = TYPE_NONE;
		container = 0;
		// An id of -1 marks an item that has no id yet.
		id = -1;
		aInfo = null;
	}
}
