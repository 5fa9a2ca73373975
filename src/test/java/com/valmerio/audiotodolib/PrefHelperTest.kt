/*
 * Pins how PrefHelper parses the string preferences rec_rate and max_length and the order of their
 * value cycles. Each test writes raw strings straight into the default preferences.
 */
package com.valmerio.audiotodolib

import android.preference.PreferenceManager
import com.valmerio.audiotodolib.model.PrefHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefHelperTest : LibraryTestBase() {
    private fun put(key: String, value: String) =
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit()

    @Test
    fun rateParsing() {
        assertEquals(16000, PrefHelper.getRate(context))
        put("rec_rate", "abc")
        // A missing value gives 16000, but unparsable text and 0 both give 44100, so the two
        // fallbacks differ.
        assertEquals(44100, PrefHelper.getRate(context))
        put("rec_rate", "0")
        assertEquals(44100, PrefHelper.getRate(context))
        put("rec_rate", "8000")
        assertEquals(8000, PrefHelper.getRate(context))
    }

    @Test
    fun rateCycle() {
        val rates = (1..4).map { PrefHelper.setNextRate(context); PrefHelper.getRate(context) }
        assertEquals(listOf(44000, 8000, 16000, 44000), rates)
        // 44100 is not in the cycle 44000, 8000, 16000, yet the next step from it still lands on
        // 44000.
        put("rec_rate", "44100")
        PrefHelper.setNextRate(context)
        assertEquals(44000, PrefHelper.getRate(context))
    }

    @Test
    fun lengthParsingAndCycle() {
        assertEquals(120, PrefHelper.getMaxLength(context))
        put("max_length", "x")
        assertEquals(120, PrefHelper.getMaxLength(context))
        put("max_length", "-5")
        // A negative length comes back as stored and is not replaced by the 120 default, but the
        // next step turns it into 120.
        assertEquals(-5, PrefHelper.getMaxLength(context))
        PrefHelper.setNextLength(context)
        assertEquals(120, PrefHelper.getMaxLength(context))
        val lengths = (1..5).map { PrefHelper.setNextLength(context); PrefHelper.getMaxLength(context) }
        // From 120, the cycle runs 300, 1200, 9000, 60 and back to 120.
        assertEquals(listOf(300, 1200, 9000, 60, 120), lengths)
    }
}
