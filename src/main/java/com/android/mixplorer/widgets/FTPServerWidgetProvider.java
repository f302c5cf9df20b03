/*
 * Refreshes FTP server home-screen widgets by passing each widget id to
 * FTPServerService.updateWidget together with whether that server is running now.
 */
package com.android.mixplorer.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.android.mixplorer.services.FTPServerService;

public class FTPServerWidgetProvider extends AppWidgetProvider {
	private void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
		FTPServerService.updateWidget(context, manager, appWidgetId, FTPServerService.isRunning());
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each id in the batch is redrawn separately, and an empty array does nothing.
		for (int widgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, widgetId);
		}
	}
}
