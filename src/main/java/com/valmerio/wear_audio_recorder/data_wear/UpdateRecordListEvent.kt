/*
 * An empty event class; its type is its only content.
 */
package com.valmerio.wear_audio_recorder.data_wear

class UpdateRecordListEvent()
