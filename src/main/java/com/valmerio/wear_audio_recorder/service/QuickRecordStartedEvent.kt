package com.valmerio.wear_audio_recorder.service

/**
 * This event signals to WearService that the quick record screen was opened
 * Used for sending Analytics
 */
class QuickRecordStartedEvent
