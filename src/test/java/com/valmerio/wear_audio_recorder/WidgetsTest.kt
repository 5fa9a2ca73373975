/*
 * Places the quick-record widget and the count widget through Robolectric's AppWidgetManager
 * shadow, taps their views and checks which activity starts. Each tap target is also checked for a
 * PendingIntent made with FLAG_IMMUTABLE. The count widget is updated again by handing the update
 * broadcast to a fresh provider instance, and it is expected to show the count of marked records
 * on the left and the total on the right, hiding the left count when it is zero.
 */
package com.valmerio.wear_audio_recorder

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.valmerio.audiotodolib.data.Record
import com.valmerio.audiotodolib.model.Model
import com.valmerio.wear_audio_recorder.view.activity.ActivityQuickRecordMobile
import com.valmerio.wear_audio_recorder.view.activity.MainActivityMobile
import com.valmerio.wear_audio_recorder.widget.AddWidget
import com.valmerio.wear_audio_recorder.widget.CountWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The two home-screen widgets, placed and updated as the launcher does. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest : PhoneTestBase() {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * Each read removes one intent from Robolectric's list of started activities.
     */
    private val started get() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** The app targets SDK 34: Android throws for a PendingIntent with neither FLAG_IMMUTABLE nor FLAG_MUTABLE. */
    private fun assertImmutableTapIntent(target: Class<*>) =
            assertNotNull(PendingIntent.getActivity(context, 0, Intent(context, target), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE))

    /** The update broadcast the system sends to a new instance of the manifest's provider. */
    private fun update(provider: AppWidgetProvider, id: Int) = provider.onReceive(context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))

    @Test
    fun addWidgetOpensQuickRecord() {
        // createWidget runs the provider's update for the new id, and getViewFor returns the view
        // built from it.
        val id = widgets.createWidget(AddWidget::class.java, R.layout.widget_add)
        // FLAG_NO_CREATE makes getActivity return null unless a matching PendingIntent already
        // exists, so a non-null result shows that the widget created one for this activity with
        // request code 0.
        assertImmutableTapIntent(ActivityQuickRecordMobile::class.java)
        widgets.getViewFor(id).findViewById<View>(R.id.rec).performClick()
        assertEquals(ActivityQuickRecordMobile::class.java.name, started.component!!.className)
    }

    @Test
    fun countWidgetShowsMarkedAndTotalCountsAndHidesAZeroCount() {
        // One marked record out of three, so the left count reads "1" and the right one "3".
        addRecord(Record("a")); addRecord(Record("!_b", isMarked = true)); addRecord(Record("c"))
        val id = widgets.createWidget(CountWidget::class.java, R.layout.widget_count)
        val view = widgets.getViewFor(id)
        val left = view.findViewById<TextView>(R.id.txtLeft)
        val right = view.findViewById<TextView>(R.id.txtRight)
        assertEquals(listOf(View.VISIBLE to "1", View.VISIBLE to "3"), listOf(left, right).map { it.visibility to it.text.toString() })
        Model.setMarked("!_b", false)
        // A new provider instance is used, so nothing held by the first one can carry over; the
        // same views are read again afterwards.
        update(CountWidget(), id)
        // With no marked records left, the left count is hidden and the total stays at 3.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), listOf(left.visibility, right.visibility))
        assertEquals("3", right.text.toString())
        assertImmutableTapIntent(MainActivityMobile::class.java)
        view.findViewById<View>(R.id.rlayout).performClick()
        assertEquals(MainActivityMobile::class.java.name, started.component!!.className)
    }
}
