/*
 * App widget hook that forwards widget updates to MusicPlaybackService as a start command tagged
 * with flag_appwidget, and broadcasts an exit request when the last widget is removed.
 */
package com.cytevia.music.service;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class GreenMusicWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Intent serviceIntent = new Intent(context, MusicPlaybackService.class);
        // onStartCommand hands only intents carrying this flag to WidgetController, together with
        // the event string below.
        serviceIntent.putExtra("flag_appwidget", true);
        serviceIntent.putExtra("flag_appwidget_event",
                "flag_appwidget_event_update");
        context.startService(serviceIntent);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        context.sendBroadcast(new Intent("com.cytevia.music.NOTIFY_EXIT"));
    }
}
