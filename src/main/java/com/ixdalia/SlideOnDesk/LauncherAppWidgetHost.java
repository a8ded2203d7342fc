/*
 * Overrides onCreateView so every widget view this host makes is a LauncherAppWidgetHostView,
 * which watches for a long press above the widget's own views and hands it to the desktop's
 * long-click listener.
 */
package com.ixdalia.SlideOnDesk;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/**
 * The widget host of the desktop; its views pass a long press on to the desktop.
 */
public class LauncherAppWidgetHost extends AppWidgetHost
{
	public LauncherAppWidgetHost(Context context, int hostId)
	{
		super(context, hostId);
	}

	@Override
	protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
			AppWidgetProviderInfo appWidget)
	{
		return new LauncherAppWidgetHostView(context);
	}
}
