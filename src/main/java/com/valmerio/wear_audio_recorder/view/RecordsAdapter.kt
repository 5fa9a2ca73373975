/*
 * Shows the stored Realm records as a list and controls playback, starring, deletion and sharing
 * from each row. Because the adapter is built with auto-update on, changes made through Model,
 * such as starring or deleting, refresh the list without any call here. Only the row whose name
 * maps to true in playingMap shows a pause icon. Clicks and StopPlayEvent change that map and then
 * rebind every row. The owner must call onCreate and onDestroy so that the adapter receives
 * StopPlayEvent.
 */
package com.valmerio.wear_audio_recorder.view

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.data.StopPlayEvent
import com.valmerio.audiotodolib.model.FileUtils
import com.valmerio.audiotodolib.model.Model
import com.valmerio.audiotodolib.model.SoundRecorder
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.analytics.Analytic
import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

class RecordsAdapter(
        val context: Context,
        var dataList: OrderedRealmCollection<Record>
) : RealmRecyclerViewAdapter<Record, RecordsAdapter.ViewHolder>(dataList, true) {

    /**
     * Keyed by the original record name, not the name shown on screen. Every start clears the map
     * before adding its entry, so at most one name is true. A missing name means not playing.
     */
    var playingMap: HashMap<String, Boolean> = HashMap()


    /**
     * The isRegistered guard matters because EventBus throws if the same subscriber is registered
     * twice.
     */
    fun onCreate() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread, so notifyDataSetChanged can touch the views here. Every row is
     * rebound, which turns the finished row's icon back to play.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: StopPlayEvent) {
        Utils.log("StopPlayEvent - " + event.fileName)
        playingMap[event.fileName] = false
        notifyDataSetChanged()
    }


    /**
     * Each bind installs new click listeners. These capture this row's record and nameOriginal, so
     * a recycled holder never acts on the record it showed before.
     */
    override fun onBindViewHolder(holderData: ViewHolder, position: Int) {
        var nameForView: String
        var nameOriginal: String

        var record = data!![position]
        nameOriginal = record.name
        nameForView = nameOriginal

        // replace removes every occurrence of the marker, not only the leading one. Only the
        // displayed text changes, and all model calls still use nameOriginal.
        if (nameForView.startsWith(Const.MARK_FILE)) {
            nameForView = nameForView.replace(Const.MARK_FILE, "")
        }

        // A record not yet listened to is shown in bold across the whole name.
        if (!record.isListened) {
            var ss: SpannableString = SpannableString(nameForView);
            ss.setSpan(StyleSpan(Typeface.BOLD), 0, nameForView.length, 0);
            holderData.txtHeader.text = ss
        } else {
            holderData.txtHeader.text = nameForView
        }
        if (record.isMarked) {
            holderData.mark.setImageResource(R.drawable.ic_star_black_48px)
        } else {
            holderData.mark.setImageResource(R.drawable.ic_star_border_grey)
        }
        holderData.mark.setOnClickListener {
            // The list is not refreshed here; the Realm change triggers the auto-update.
            Model.setMarked(nameOriginal, !record.isMarked)
        }
        holderData.card.setOnClickListener {


            // Tapping the playing row stops it. Tapping any other row first clears the map, which
            // drops the old entry, then starts the new name. notifyDataSetChanged then repaints
            // every row's icon.
            if (playingMap[nameOriginal] ?: false) {
                SoundRecorder.stopPlaying()
                playingMap.clear()
                holderData.play.setImageResource(R.drawable.ic_play)
            } else {
                Analytic.mobilePlayRec()
                playingMap.clear()
                playingMap.put(nameOriginal, true)
                SoundRecorder.startPlay(nameOriginal, context)
                holderData.play.setImageResource(R.drawable.ic_pause)
            }
            notifyDataSetChanged()
        }

        // Rebuilds the icon from playingMap on every bind, because recycled holders may still show
        // another row's state.
        if (playingMap[nameOriginal] ?: false) {
            holderData.play.setImageResource(R.drawable.ic_pause)
        } else {
            holderData.play.setImageResource(R.drawable.ic_play)
        }
        holderData.delete.setOnClickListener {
            Analytic.mobileDeleteRec()
            // Playback of this record is stopped before its file is deleted.
            if (playingMap[nameOriginal] ?: false) {
                SoundRecorder.stopPlaying()
                playingMap.clear()
            }
            Model.delRecordAndFile(nameOriginal, context)
        }
        holderData.convert.setOnClickListener {
            // share the record's audio file
            Analytic.mobileConvertRec()
            try {
                // A null from getFile raises an exception inside the try, so it ends in the toast
                // instead of a crash.
                val fileResult: File = FileUtils.getFile(context, nameOriginal)!!
                // The authority must match a FileProvider declared under packageName plus
                // ".fileprovider". A file outside that provider's configured paths makes
                // getUriForFile throw.
                val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", fileResult)
                val share = Intent(Intent.ACTION_SEND)
                // Lets the app chosen by the user read the content URI without holding storage
                // permission.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                share.type = "audio/*"
                share.putExtra(Intent.EXTRA_STREAM, uri)
                context.startActivity(Intent.createChooser(share, "Share Record"))
            } catch (e: Exception) {
                e.printStackTrace()
                Utils.toastRelease(context, "Cant convert " + nameOriginal + " " + e.localizedMessage)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordsAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item, parent, false)
        return ViewHolder(v)
    }

    /**
     * Looks up each child view once per holder, so binding does not search the layout again.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var txtHeader: TextView
        var play: ImageView
        var delete: View
        var card: View
        var mark: ImageButton
        var convert: View

        init {
            txtHeader = v.findViewById(R.id.firstLine)
            play = v.findViewById(R.id.play)
            delete = v.findViewById(R.id.delete)
            card = v.findViewById(R.id.layout_card)
            mark = v.findViewById(R.id.mark)
            convert = v.findViewById(R.id.convert)
        }
    }


}
