package com.valmerio.audiotodolib.model

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.AsyncTask
import android.util.Log

import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.data.FileSavedEvent
import com.valmerio.audiotodolib.data.StopPlayEvent
import com.valmerio.audiotodolib.data.StopRecordEvent
import com.google.android.gms.common.api.GoogleApiClient

import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import org.greenrobot.eventbus.EventBus

object SoundRecorder {

    // Base Logging Tag(to moderate the logs for sound recording):
    private val TAG = "SoundHelper"
    // Audio Recording Audio Channel
    private val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
    // Audio format which is PCM-16
    private val FORMAT = AudioFormat.ENCODING_PCM_16BIT
    // Audio Recording Channel to AudioTrack
    private val CHANNELS_OUT = AudioFormat.CHANNEL_OUT_MONO

    private var mRecordingAsyncTask: RecordingTask? = null
    private var mPlayingAsyncTask: AsyncTask<Void, Void, Void>? = null

    private var mediaPlayer: MediaPlayer? = null

    // Sample rate in Hz
    fun getRecordRate(context: Context): Int {
        return PrefHelper.getRate(context)
    }

    fun getBufferSize(context: Context): Int {
        return AudioRecord.getMinBufferSize(
                getRecordRate(context),
                CHANNEL_IN, FORMAT)
    }


    /**
     * Start recording at the rate taken from the preferences,
     * cancelling a recording that is still running
     */
    fun startRecordingAndSync(googleApiClient: GoogleApiClient?, context: Context,
                              isNotFromQuickRecord: Boolean = true) {
        // A still-running recording is cancelled, and its onCancelled still converts and saves its
        // own file, so it is not lost.
        mRecordingAsyncTask?.let { if (!it.isCancelled) it.cancel(true) }

        val fileName = generateFileName()


        val startTime = System.currentTimeMillis()
        mRecordingAsyncTask = object : RecordingTask() {
            private var mAudioRecord: AudioRecord? = null
            // The preference is in seconds and read once per task; 30 becomes 30000 ms.
            private var MAX_TIME_RECORD = PrefHelper.getMaxLength(context) * 1000
            override fun doInBackground(vararg params: Void): Void? {
                // Create a new AudioRecord for this recording.
                mAudioRecord = AudioRecord(
                        MediaRecorder.AudioSource.MIC, getRecordRate(context),
                        CHANNEL_IN, FORMAT, getBufferSize(context) * 3)

                var outputStream: BufferedOutputStream? = null
                try {
                    // when starting a recording, create a new File to write bytes into.
                    // The rawDataFile would be handy when encoding the data.

                    val rawDataFile = FileUtils.getFile(context, fileName)
                    if (rawDataFile == null) {
                        Utils.runOnUiThread(Runnable { Utils.toastRelease(context, "Cant record audio, cant create file") })
                    } else {

                        // write the audio data bytes to the file. So create a stream
                        // which would help writing data to
                        // the rawDataFile
                        outputStream = BufferedOutputStream(FileOutputStream(rawDataFile))

                        // Create a buffer to be filled while recording.
                        val buffer = ByteArray(getBufferSize(context))
                        // amount of bytes read into the buffer on each pass
                        var amountReadBuffer: Int

                        mAudioRecord!!.startRecording()

                        // read whatever is being recorded until cancelled or the maximum length is reached.

                        var totalRecordingTime = System.currentTimeMillis() - startTime
                        // startTime is taken before the task is queued, so any queueing delay
                        // counts against the maximum length.
                        while (!isCancelled && totalRecordingTime < MAX_TIME_RECORD) {

                            amountReadBuffer = mAudioRecord!!.read(buffer, 0, buffer.size)
                            // now start writing the raw bytes to the File
                            outputStream.write(buffer, 0, amountReadBuffer)
                            totalRecordingTime = System.currentTimeMillis() - startTime
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Log.e(TAG, "Failed to record data: " + ex)
                } finally {
                    // The stream is closed before the recorder is released, even when recording
                    // failed.
                    closeStream(outputStream)
                    releaseRecord()
                }
                return null
            }

            private fun closeStream(outputStream: BufferedOutputStream?) {
                if (outputStream != null) {
                    try {
                        outputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }

            private fun releaseRecord() {// release the recorder
                mAudioRecord!!.release()
                mAudioRecord = null
            }

            // AsyncTask calls either onPostExecute or onCancelled, each after doInBackground
            // returns, so finishRec runs once per task and only after the stream is closed.
            override fun onPostExecute(aVoid: Void?) {
                finishRec()
            }

            fun finishRec() {
                Utils.log("finish rec")
                try {
                    // isMarkedLocal is read here rather than at start, so a setMarked call made
                    // during recording still applies.
                    AudioConverter.rawToWave(FileUtils.getFile(context, fileName), context, isMarkedLocal);

                    Model.saveNewRecord(fileName, !isNotFromQuickRecord, isMarkedLocal);

                    // Only non-quick recordings with a client are synced to the phone; all others
                    // announce the save with FileSavedEvent.
                    if (isNotFromQuickRecord && googleApiClient != null) {
                        Model.syncRecordWithPhone(if (isMarkedLocal) Const.MARK_FILE + fileName else fileName, googleApiClient, isMarkedLocal)
                    } else {
                        EventBus.getDefault().post(FileSavedEvent(fileName));
                    }

                } catch (e: Exception) {
                    Utils.runOnUiThread(Runnable { Utils.toastRelease(context, "Cant record audio, cant convert or save file") })
                    e.printStackTrace()
                }

                // StopRecordEvent is posted whether saving succeeded or not.
                EventBus.getDefault().post(StopRecordEvent());
            }

            override fun onCancelled() {
                finishRec()
            }
        }
        mRecordingAsyncTask?.execute()
    }


    /**
     * To stop the recording, if it's started
     */
    fun stopRecording() {
        mRecordingAsyncTask?.cancel(true)
    }

    /**
     * This affects only the current task and does nothing when no recording was started.
     */
    fun setMarked(isMarked: Boolean) {
        mRecordingAsyncTask?.isMarkedLocal = isMarked
    }




    /**
     * @return File Name dependent on the current system date
     */
    fun generateFileName(): String {
        // The name has no year and stops at seconds, so two recordings started in the same second
        // share a file.
        val sdf = SimpleDateFormat("MM.dd HH.mm.ss")
        val currentDate = Date()
        return sdf.format(currentDate)
    }

    private var lastPlayName: String? = null

    internal fun releaseMp() {
        if (mediaPlayer != null) {
            val bus = EventBus.getDefault();
            // lastPlayName is always set before a player is created, so it is non-null whenever
            // mediaPlayer is.
            bus.post(StopPlayEvent(lastPlayName!!));
            try {
                mediaPlayer?.release();
                mediaPlayer = null;
            } catch (e: Exception) {
                e.printStackTrace();
            }

        }
    }

    fun startPlay(fileName: String, context: Context) {
        // The previous player is released, and its StopPlayEvent posted, before lastPlayName is
        // overwritten, so that event names the previous file.
        releaseMp();
        lastPlayName = fileName;

        try {
            mediaPlayer = MediaPlayer()

            // This path is only logged; the player is given the Uri built below.
            val res = "file://" + FileUtils.getFile(context, fileName)?.absolutePath
            Utils.log("res " + res);

            mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer?.setDataSource(context, Uri.fromFile(FileUtils.getFile(context, fileName)));

            mediaPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {

                    Model.setListened(fileName)

                    EventBus.getDefault().post(StopPlayEvent(fileName));
                    releaseMp();
                }
            })
            // prepare blocks until the local file is ready, so start can follow directly.
            mediaPlayer?.prepare();
            mediaPlayer?.start();

        } catch (e: Exception) {
            // A player that failed here is released at once, so stopPlaying never stops it.
            Utils.toast(context, e.localizedMessage)
            releaseMp()
            e.printStackTrace()
        }


    }


    fun stopPlaying() {
        // stop the mPlayer
        mediaPlayer?.stop();
        releaseMp();
    }

    /**
     * To clean up the recording and playing
     * audio process if it was stopped in between
     */
    fun cleanup() {
        Log.d(TAG, "cleanup() is called");
        stopPlaying()
        stopRecording()
    }

    /**
     * This subclass exists only to carry the mark flag that setMarked changes during recording.
     */
    abstract class RecordingTask : AsyncTask<Void , Void , Void>() {
        public var isMarkedLocal = false;
    }
}
