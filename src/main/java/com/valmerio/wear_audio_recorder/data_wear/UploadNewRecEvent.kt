/*
 * An event class whose only value is a single file name string.
 */
package com.valmerio.wear_audio_recorder.data_wear

class UploadNewRecEvent(val fileName: String)
