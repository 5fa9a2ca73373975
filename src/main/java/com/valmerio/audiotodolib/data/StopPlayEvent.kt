/*
 * Holds one read-only file name string, fixed when the object is constructed.
 */
package com.valmerio.audiotodolib.data

class StopPlayEvent(val fileName:String) {
}
