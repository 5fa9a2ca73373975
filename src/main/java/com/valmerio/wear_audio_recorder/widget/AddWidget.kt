/*
 * Home-screen widget whose only action is a button that opens the quick-record activity. Enabling
 * or disabling the widget reports an analytics event. Each update rebuilds the widget layout and
 * attaches the click intent, so the button works again after every update.
 */
package com.valmerio.wear_audio_recorder.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.valmerio.audiotodolib.Utils
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.valmerio.wear_audio_recorder.view.activity.ActivityQuickRecordMobile

class AddWidget : AppWidgetProvider() {

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        Analytic.widgetOnEnable()
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        Analytic.widgetOnDisable()
    }

    /**
     * Builds a single RemoteViews and applies it to every id in appWidgetIds with one
     * updateAppWidget call. All instances therefore look and behave the same.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Utils.log("AddWidget onUpdate")

        val views = RemoteViews(context.packageName, R.layout.widget_add)
        val configIntent = Intent(context, ActivityQuickRecordMobile::class.java)
        // Request code 0 and only the immutable flag, so every instance shares one PendingIntent for this
        // activity.
        val configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.rec, configPendingIntent)

        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }

}
