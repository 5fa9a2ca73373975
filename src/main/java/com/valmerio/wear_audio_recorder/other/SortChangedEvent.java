/*
 * Instances carry no fields or data; only their type distinguishes them.
 */
package com.valmerio.wear_audio_recorder.other;

public class SortChangedEvent {

    public SortChangedEvent() {
    }
}
