/*
 * Declares a class with no fields or behaviour, so each instance carries only its type.
 */
package com.valmerio.audiotodolib.data

class LowRateChangedEvent() {
}
