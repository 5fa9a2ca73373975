package com.valmerio.audiotodolib.model

import android.content.Context

import com.valmerio.audiotodolib.Const

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Turns raw 16-bit mono PCM recordings into WAV files. A read or write failure throws.
 */
object AudioConverter {

    /**
     * Writes waveFile as the WAV of rawFile.
     */
    @Throws(IOException::class)
    fun rawToWave(rawFile: File?, waveFile: File?, context: Context) {
        val raw = rawFile!!.readBytes()
        writeWave(raw, waveFile!!, SoundRecorder.getRecordRate(context))
    }

    /**
     * Converts the file in place; a marked file not yet named with the mark prefix is written
     * under the marked name and the unmarked one is deleted.
     */
    @Throws(IOException::class)
    fun rawToWave(file: File?, context: Context, isMarked: Boolean) {
        val raw = file!!.readBytes()
        val name = file.name.removeSuffix(".wav")
        if (isMarked && !name.startsWith(Const.MARK_FILE)) {
            val markedFile = FileUtils.getFileNew(context, name, true) ?: throw IOException("Cant create marked file for $name")
            writeWave(raw, markedFile, SoundRecorder.getRecordRate(context))
            file.delete()
        } else {
            writeWave(raw, file, SoundRecorder.getRecordRate(context))
        }
    }

    private fun writeWave(raw: ByteArray, waveFile: File, rate: Int) {
        DataOutputStream(FileOutputStream(waveFile)).use { out ->
            out.writeBytes("RIFF")
            out.writeInt(Integer.reverseBytes(36 + raw.size))
            out.writeBytes("WAVE")
            out.writeBytes("fmt ")
            out.writeInt(Integer.reverseBytes(16))
            out.writeShort(java.lang.Short.reverseBytes(1).toInt())
            out.writeShort(java.lang.Short.reverseBytes(1).toInt())
            out.writeInt(Integer.reverseBytes(rate))
            out.writeInt(Integer.reverseBytes(rate * 2))
            out.writeShort(java.lang.Short.reverseBytes(2).toInt())
            out.writeShort(java.lang.Short.reverseBytes(16).toInt())
            out.writeBytes("data")
            out.writeInt(Integer.reverseBytes(raw.size))
            out.write(raw)
        }
    }
}
