/*
 * Lays out MainActivityBottom's list at a fixed 1080×1920 size so rows get bound, then taps the
 * first row twice to check that only one row goes.
 */
package com.valmerio.wear_audio_recorder

import android.support.v7.widget.RecyclerView
import android.view.View
import com.valmerio.wear_audio_recorder.backup.MainActivityBottom
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivityBottom: tapping a row removes it. */
@RunWith(RobolectricTestRunner::class)
class BottomListTest : PhoneTestBase() {
    @Test
    fun aSecondTapOnARowBeingRemovedRemovesNothingMore() {
        val list = start(MainActivityBottom::class.java).findViewById<RecyclerView>(R.id.rv)
        // Without this manual measure and layout, the RecyclerView has no view holders to find.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.firstLine)
        row.performClick()
        row.performClick()
        // 99 means the list started with 100 rows and the double tap removed exactly one.
        assertEquals(99, list.adapter!!.itemCount)
    }
}
