/*
 * Feeds a WearableListView with records. Each row shows the name, underlined while not synced with
 * the phone and red when marked, plus play and delete buttons. Tapping the name sends the record
 * to the phone through Model. Delete removes the record and its file, and play toggles playback
 * via SoundRecorder. Playback state per record name lives in playingMap, which click handlers and
 * EventBus StopPlayEvents update and onBindViewHolder reads to choose the play or pause icon. The
 * owner must call onCreate to subscribe and onDestroy to unsubscribe.
 */
package com.valmerio.wear_audio_recorder.view.list

import android.support.v4.content.ContextCompat
import android.support.wearable.view.WearableListView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.data.StopPlayEvent
import com.valmerio.audiotodolib.model.Model
import com.valmerio.audiotodolib.model.SoundRecorder
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.valmerio.wear_audio_recorder.view.BaseActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * setList replaces items wholesale and onDestroy clears it. Positions passed to onBindViewHolder
 * index into it.
 */
class ListAdapterRecords(private val baseActivity: BaseActivity, private var items: List<Record>)
    : WearableListView.Adapter() {
    private val mInflater: LayoutInflater
    /**
     * Maps a record name to whether it is playing, and a missing key counts as not playing. Two
     * records with the same name would share one entry.
     */
    val playingMap = HashMap<String, Boolean>()

    init {
        mInflater = LayoutInflater.from(baseActivity)
    }

    fun onCreate() {
        // The isRegistered check makes repeated onCreate calls harmless, since EventBus throws
        // when one subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // After teardown getItemCount returns 0.
        items = emptyList()
    }

    /**
     * Runs on the main thread because notifyDataSetChanged touches views. It resets a row only if
     * event.fileName equals that record's name, which is the key onBindViewHolder uses.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: StopPlayEvent) {
        playingMap.put(event.fileName, false)
        notifyDataSetChanged()
    }

    // Создаем вьюхи размеченные в list_item.xml с помощью макета
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            WearableListView.ViewHolder {
        val view = mInflater.inflate(R.layout.list_item, null)
        return ItemViewHolder(view)
    }

    fun setList(newItems: List<Record>) {
        // Redraws every row. playingMap keeps its entries across list replacements.
        this.items = newItems
        notifyDataSetChanged()
    }

    // Заполняем элементы списка данными
    override fun onBindViewHolder(
            holder: WearableListView.ViewHolder, position: Int) {
        val itemHolder = holder as ItemViewHolder
        val record = items.get(position)
        // Устанавливаем имя записи
        val name = record.name
        // Plain text is set first so a recycled holder loses an earlier row's underline. The
        // spanned version then overwrites it for unsynced records.
        itemHolder.textView.text = record.name
        if (!record.isSyncedWithPhone) {
            val ss = SpannableString(name)
            ss.setSpan(UnderlineSpan(), 0, record.name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            itemHolder.textView.text = ss
        }
        // Both branches set a colour because holders are recycled, and without the else a previous
        // row's red would stay.
        if (record.isMarked){
            holder.textView.setTextColor(ContextCompat.getColor(baseActivity, R.color.redMark))
        } else {
            holder.textView.setTextColor(ContextCompat.getColor(baseActivity, R.color.white))
        }
        holder.itemView.tag = position
        // Если нажали на текст записи
        itemHolder.textView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Передаем запись в телефон
                Analytic.wearListSyncClick(baseActivity.googleApiClient)
                // record is captured at bind time, so the listener acts on whichever record was
                // last bound to this holder.
                Model.syncRecordWithPhone(record.name, baseActivity.googleApiClient, record.isMarked)
            }
        })
        // Есди нажали на иконку удаления записи
        itemHolder.delete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Analytic.wearListDelRecClick(baseActivity.googleApiClient)
                // Nothing here removes the row, and items change only through setList or
                // onDestroy.
                Model.delRecordAndFile(record.name, baseActivity)
            }
        })
        // Если нажали на иконку play
        itemHolder.play.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A true entry means this row is playing, so it is stopped; otherwise playback
                // starts. Only this holder's icon is changed here, and other rows change only when
                // a rebind happens.
                if (playingMap[name] != null && playingMap[name]!!) {
                    SoundRecorder.stopPlaying()
                    playingMap.put(name, false)
                    itemHolder.play.setImageResource(R.drawable.ic_play_circle_outline_white_24dp)
                } else {
                    Analytic.wearListPlayClick(baseActivity.googleApiClient)
                    playingMap.put(name, true)
                    SoundRecorder.startPlay(name, baseActivity)
                    itemHolder.play.setImageResource(R.drawable.ic_pause_circle_outline_white_24dp)
                }
            }
        })
        //Меняем иконку play на паузу если в данный момент проигрывается
        if (playingMap.get(name) != null && playingMap.get(name)!!) {
            itemHolder.play.setImageResource(R.drawable.ic_pause_circle_outline_white_24dp)
        } else {
            itemHolder.play.setImageResource(R.drawable.ic_play_circle_outline_white_24dp)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // Хранилище ссылок на вьюхи записи
    class ItemViewHolder (itemView: View) : WearableListView.ViewHolder(itemView) {
        /**
         * The casts expect list_item to hold these ids with these view types, otherwise the cast
         * fails when the holder is created.
         */
        val textView: TextView = itemView.findViewById(R.id.record_name) as TextView
        val delete:View = itemView.findViewById(R.id.delete_button)
        val play: ImageView = itemView.findViewById(R.id.play_button) as ImageView

    }
}
