/*
 * Runs a recording toggle through one ongoing notification whose buttons broadcast back to this
 * receiver. A tap on the idle notification sends PREPARE_RECORD, which shows a confirm
 * notification and schedules the shared finalizer to restore the idle one after 3 seconds. A
 * second tap sends STOP_RECORD, which starts recording and shows the stop notification. There, rec
 * sends START_RECORD, which stops recording and returns to idle, while the mark button flips
 * between MARK_ENABLE and MARK_DISABLE. All notifications share ID 1, and every branch first
 * clears the handler, so a stale finalizer cannot overwrite a newer notification.
 */
package com.valmerio.wear_audio_recorder.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.support.v4.app.NotificationCompat
import android.util.Log
import android.widget.RemoteViews

import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.model.SoundRecorder
import com.valmerio.wear_audio_recorder.AppMobile
import com.valmerio.wear_audio_recorder.R

class LockListener : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {


        Log.d("TAG", "LockListener")

        // A missing or unknown extra matches no branch below, so the broadcast changes nothing.
        val extra = intent.getStringExtra(LockListener.KEY)

        Utils.log("extra - " + extra)

        if (extra == START_RECORD) {
            handler.removeCallbacksAndMessages(null)

            LockListener.showStartNotif()
            SoundRecorder.stopRecording()
        } else if (extra == PREPARE_RECORD) {
            handler.removeCallbacksAndMessages(null)

            showPrepareNotif()

            // Falls back to the start notification if not confirmed within 3 seconds
            handler.postDelayed(finalizer, 3000)
        } else if (extra == STOP_RECORD) {
            // Example: the prepare tap at 0 s posts the finalizer for 3 s. A confirm tap at 1.5 s
            // lands here and removes it, so recording starts and the stop notification stays. With
            // no tap, the idle notification returns at 3 s and nothing is recorded.
            handler.removeCallbacksAndMessages(null)

            showStopNotif()
            // Of the branches here, this is the only one that starts a recording; the first tap
            // only shows the prepare notification.
            SoundRecorder.startRecordingAndSync(null, context)
        } else if (extra == MARK_ENABLE) {
            handler.removeCallbacksAndMessages(null)

            // The marked layout's mark button sends MARK_DISABLE, so the next tap on it reaches
            // the branch below.
            showStopNotifMarked()
            SoundRecorder.setMarked(true)
        } else if (extra == MARK_DISABLE) {
            handler.removeCallbacksAndMessages(null)

            showStopNotif()
            SoundRecorder.setMarked(false)
        }
    }

    /**
     * Shows the confirm state. Its rec button sends STOP_RECORD with request code 0, the code
     * every rec button here uses. FLAG_CANCEL_CURRENT therefore voids the idle button's
     * PendingIntent as this one is made.
     */
    fun showPrepareNotif() {
        val switchIntent = Intent(AppMobile.getContext(), LockListener::class.java)
        switchIntent.putExtra(KEY, STOP_RECORD)
        val pendingSwitchIntent = PendingIntent.getBroadcast(AppMobile.getContext(), 0,
                switchIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val packageName = AppMobile.getContext().getPackageName()

        val views = RemoteViews(packageName, R.layout.notif_prepare)
        views.setOnClickPendingIntent(R.id.rec, pendingSwitchIntent)

        val builder = builder()
                .setSmallIcon(R.mipmap.ic_widget2)
                .setOngoing(true)
                .setCustomContentView(views)

        val mNotifyMgr = AppMobile.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotifyMgr.notify(ID, builder.build())
    }

    /**
     * Shows the recording state: rec sends START_RECORD to stop, and the mark button sends
     * MARK_ENABLE.
     */
    private fun showStopNotif() {
        val switchIntent = Intent(AppMobile.getContext(), LockListener::class.java)
        switchIntent.putExtra(KEY, START_RECORD)
        val pendingSwitchIntent = PendingIntent.getBroadcast(AppMobile.getContext(), 0,
                switchIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val markIntent = Intent(AppMobile.getContext(), LockListener::class.java)
        markIntent.putExtra(KEY, MARK_ENABLE)
        // Request code 1 keeps this PendingIntent apart from the rec button's. Both target the
        // same receiver and differ only in extras, which do not distinguish PendingIntents, so
        // code 0 would cancel the rec one.
        val markedIntent = PendingIntent.getBroadcast(AppMobile.getContext(), 1,
                markIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val packageName = AppMobile.getContext().getPackageName()

        val views = RemoteViews(packageName, R.layout.notif_stop)
        views.setOnClickPendingIntent(R.id.rec, pendingSwitchIntent)
        views.setOnClickPendingIntent(R.id.marked, markedIntent)

        val builder = builder()
                .setSmallIcon(R.mipmap.ic_stop)
                .setOngoing(true)
                .setCustomContentView(views)

        val mNotifyMgr = AppMobile.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotifyMgr.notify(ID, builder.build())
    }

    /**
     * Same as showStopNotif, but with the marked layout and MARK_DISABLE on the mark button, so
     * repeated taps toggle between the two.
     */
    private fun showStopNotifMarked() {
        val switchIntent = Intent(AppMobile.getContext(), LockListener::class.java)
        switchIntent.putExtra(KEY, START_RECORD)
        val pendingSwitchIntent = PendingIntent.getBroadcast(AppMobile.getContext(), 0,
                switchIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val markIntent = Intent(AppMobile.getContext(), LockListener::class.java)
        markIntent.putExtra(KEY, MARK_DISABLE)
        val markedIntent = PendingIntent.getBroadcast(AppMobile.getContext(), 1,
                markIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val packageName = AppMobile.getContext().getPackageName()

        val views = RemoteViews(packageName, R.layout.notif_stop_marked)
        views.setOnClickPendingIntent(R.id.rec, pendingSwitchIntent)
        views.setOnClickPendingIntent(R.id.marked, markedIntent)

        val builder = builder()
                .setSmallIcon(R.mipmap.ic_stop)
                .setOngoing(true)
                .setCustomContentView(views)

        val mNotifyMgr = AppMobile.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotifyMgr.notify(ID, builder.build())
    }

    companion object {
        /**
         * Handler() with no argument binds to the Looper of the thread that first touches the
         * companion, and the finalizer runs on that thread.
         */
        val handler = Handler()
        /**
         * A single shared Runnable, so removeCallbacksAndMessages(null) in any branch or in
         * hideNotif drops whichever fallback is pending.
         */
        val finalizer = Runnable {
            LockListener.showStartNotif()
        }

        val KEY = "KEY"
        val START_RECORD = "START_RECORD"
        val PREPARE_RECORD = "PREPARE_RECORD"
        val STOP_RECORD = "STOP_RECORD"

        val MARK_ENABLE = "MARK_ENABLE"
        val MARK_DISABLE = "MARK_DISABLE"
        /**
         * IntentHelper also posts under 1, so each notification replaces the previous one.
         */
        val ID = 1
        val CHANNEL_ID = "recorder"

        /** Android 8+ drops a notification whose channel does not exist, so the channel is made first. */
        fun builder(): NotificationCompat.Builder {
            val context = AppMobile.getContext()
            // The channel is created on every call; creating it again with the same ID keeps the
            // user's settings for that channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            return NotificationCompat.Builder(context, CHANNEL_ID)
        }

        /**
         * The idle state, reached from the finalizer and from the START_RECORD branch; its rec
         * button sends PREPARE_RECORD.
         */
        fun showStartNotif() {
            val switchIntent = Intent(AppMobile.getContext(), LockListener::class.java)
            switchIntent.putExtra(KEY, PREPARE_RECORD)
            val pendingSwitchIntent = PendingIntent.getBroadcast(AppMobile.getContext(), 0,
                    switchIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val packageName = AppMobile.getContext().getPackageName()

            val views = RemoteViews(packageName, R.layout.notif_start)
            views.setOnClickPendingIntent(R.id.rec, pendingSwitchIntent)

            val builder = builder()
                    .setSmallIcon(R.mipmap.ic_widget2)
                    .setOngoing(true)
                    .setCustomContentView(views)

            val mNotifyMgr = AppMobile.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotifyMgr.notify(ID, builder.build())
        }

        fun hideNotif() {
            // The pending finalizer is removed first; otherwise it could repost the idle
            // notification after the cancel below.
            handler.removeCallbacksAndMessages(null)

            SoundRecorder.stopRecording()

            val mNotifyMgr = AppMobile.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotifyMgr.cancel(ID)
        }

    }
}
