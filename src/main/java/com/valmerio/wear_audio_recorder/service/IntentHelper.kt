/*
 * Posts the idle ongoing notification. Its rec button broadcasts PREPARE_RECORD to LockListener,
 * which starts the tap cycle that LockListener then drives. KEY, the action strings and ID hold
 * the same values as LockListener's. The broadcast therefore reaches its prepare branch, and this
 * notification replaces whatever is shown under ID 1.
 */
package com.valmerio.wear_audio_recorder.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.widget.RemoteViews

import com.valmerio.wear_audio_recorder.AppMobile
import com.valmerio.wear_audio_recorder.R

object IntentHelper {
    val KEY = "KEY"
    val SHOW_PREPARE = "PREPARE_RECORD"
    val START_RECORD = "START_RECORD"
    val STOP_RECORD = "STOP_RECORD"
    val ID = 1

    fun showStartNotif() {
        val switchIntent = Intent(AppMobile.getContext(), LockListener::class.java)
        switchIntent.putExtra(KEY, SHOW_PREPARE)
        // Request code 0 is also used by LockListener's rec buttons. FLAG_CANCEL_CURRENT therefore
        // cancels that earlier PendingIntent, and a new one carrying this extra takes its place.
        val pendingSwitchIntent = PendingIntent.getBroadcast(AppMobile.getContext(), 0,
                switchIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        val packageName = AppMobile.getContext().packageName

        val views = RemoteViews(packageName, R.layout.widget_add)
        views.setOnClickPendingIntent(R.id.rec, pendingSwitchIntent)

        val builder = NotificationCompat.Builder(AppMobile.getContext())
                .setSmallIcon(R.mipmap.ic_wid2)
                .setOngoing(true)
                .setCustomContentView(views)

        val mNotifyMgr = AppMobile.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotifyMgr.notify(ID, builder.build())
    }
}
