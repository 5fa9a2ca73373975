package com.valmerio.wear_audio_recorder.service

/**
 * This event signals to WearService that the quick record mark button was clicked
 * Used for sending Analytics
 */
class QuickRecordMarkedEvent
