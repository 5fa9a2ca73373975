/*
 * Home-screen widget that shows two counters, marked recordings and total recordings, and opens
 * the main activity when tapped. Each onUpdate reads both counts from Model, so the widget shows
 * the values as they were at the last update. A count of zero hides its text instead of printing
 * 0. Enabling and disabling the widget report analytics events.
 */
package com.valmerio.wear_audio_recorder.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.model.Model
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.valmerio.wear_audio_recorder.view.activity.MainActivityMobile

class CountWidget : AppWidgetProvider() {

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        Analytic.widgetCountOnEnable()
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        Analytic.widgetCountOnDisable()
    }

    /**
     * super.onReceive dispatches the widget broadcasts, including the one that calls onUpdate.
     * This override only adds a log line.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        Utils.log("AddWidget onReceive")

    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Utils.log("AddWidget onUpdate")

        val views = RemoteViews(context.packageName, R.layout.widget_count)

        val configIntent = Intent(context, MainActivityMobile::class.java)
        // The tap target is R.id.rlayout, the whole widget rather than a single button.
        val configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.rlayout, configPendingIntent)
        val markedCount = Model.countMarkRec
        val totalCount = Model.countTotal

        // INVISIBLE hides the text but keeps its space, so the layout does not shift. For example,
        // markedCount 3 shows "3" on the left, while 0 leaves that spot blank.
        if (markedCount == 0L) {
            views.setViewVisibility(R.id.txtLeft, View.INVISIBLE)
        } else {
            views.setViewVisibility(R.id.txtLeft, View.VISIBLE)
            views.setTextViewText(R.id.txtLeft, markedCount.toString())
        }
        if (totalCount == 0L) {
            views.setViewVisibility(R.id.txtRight, View.INVISIBLE)
        } else {
            views.setViewVisibility(R.id.txtRight, View.VISIBLE)
            views.setTextViewText(R.id.txtRight, totalCount.toString())
        }
        // The same views go to every id, so all instances show identical counts.
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }
}
