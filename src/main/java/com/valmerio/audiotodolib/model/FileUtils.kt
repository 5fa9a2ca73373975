/*
 * Resolves a recording directory and creates files inside it. The directory is under external
 * storage when it is mounted, otherwise under the app's private files directory. getFile and
 * getFileNew place files under FOLDER and add a .wav suffix, while getFileOld uses FOLDER_OLD and
 * the name exactly as given. Each file getter creates the directory and file if they are absent.
 * On any exception a getter prints the stack trace, posts a toast on the UI thread and returns
 * null.
 */
package com.valmerio.audiotodolib.model

import android.content.Context
import android.os.Environment

import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.Utils

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 *  Util for file manipulation
 */
object FileUtils {
    private val FOLDER_OLD = "/wear_todo"
    private val FOLDER = "/audio_todo"

    @Throws(IOException::class)
    fun copy(input: InputStream, output: OutputStream, buffersize: Int): Long {
        val buffer = ByteArray(buffersize)
        var count = 0L
        var n = input.read(buffer)
        while (-1 != n) {
            output.write(buffer, 0, n)
            count += n.toLong()
            n = input.read(buffer)
        }
        return count
    }

    /**
     * The mkdirs result is not checked, so the returned File is handed back whether or not the
     * directory could be created.
     */
    fun getRecDir(context: Context): File {
        var dir: File
        // Use sdcard location, if available, or the app files directory if there is not
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val sdcard = Environment.getExternalStorageDirectory()
            dir = File(sdcard.absolutePath + FOLDER)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        } else {
            Utils.log("No sd card, use: " + context.filesDir.absolutePath)
            dir = File(context.filesDir.absolutePath + FOLDER)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }
        return dir
    }

    /**
     * Same resolution as getRecDir but with FOLDER_OLD appended, giving a separate sibling
     * directory.
     */
    fun getRecDirOld(context: Context): File {
        var dir: File
        // Use sdcard location, if available, or the app files directory if there is not
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val sdcard = Environment.getExternalStorageDirectory()
            dir = File(sdcard.absolutePath + FOLDER_OLD)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        } else {
            Utils.log("No sd card, use: " + context.filesDir.absolutePath)
            dir = File(context.filesDir.absolutePath + FOLDER_OLD)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }
        return dir
    }

    fun getFile(context: Context, name: String): File? {
        var file: File? = null
        try {
                // Callers pass the bare name and .wav is appended here, so "rec1" maps to
                // <recDir>/rec1.wav.
                file = File(getRecDir(context), name + ".wav")

            if (!file.exists()) {
                file.createNewFile()
            }
            Utils.log("getFile (" + name + ") " + file.absolutePath)
            // ownerOnly is false, so read permission is granted to all users rather than only the
            // owner.
            file.setReadable(true, false)
        } catch (e: Exception) {
            e.printStackTrace()
            // The toast is routed through Utils.runOnUiThread so the failure message is shown from
            // the UI thread whichever thread called this.
            Utils.runOnUiThread(Runnable {
                Utils.toastRelease(context, e.localizedMessage)
            })
            return null
        }
        return file
    }

    fun getFileNew(context: Context, name: String, isMark: Boolean): File? {
        var file: File? = null
        try {
            // Marked recordings get Const.MARK_FILE prepended, so the same name maps to two
            // distinct files depending on isMark.
            val fileName = if (isMark) Const.MARK_FILE + name + ".wav" else   "$name.wav"
            file = File(getRecDir(context), fileName)
            if (!file.exists()) {
                file.createNewFile()
            }
            Utils.log("getFile (" + name + ") " + file.absolutePath)
            file.setReadable(true, false)
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.runOnUiThread(Runnable {
                Utils.toastRelease(context, e.localizedMessage)
            })
            return null
        }
        return file
    }

    fun getFileOld(context: Context, name: String): File? {
        var file: File?
        try {
            // Unlike the other getters, name gets no .wav suffix here and no readable flag is set.
            file = File(getRecDirOld(context), name)
            if (!file.exists()) {
                file.createNewFile()
            }
            Utils.log("getFileOld (" + name + ") " + file.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.runOnUiThread(Runnable {
                Utils.toastRelease(context, e.localizedMessage)
            })
            // Resetting to null lets the single return below report failure.
            file = null
        }
        return file
    }

}
