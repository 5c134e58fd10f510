/*
 * Enables a paid plan, signs in at the kanban and opens the create funnel screen from the funnel
 * switcher. It enters a unique name, picks a member through the assigned screen, selects the
 * hiring template in the spinner and submits. It then reads the server. The funnel is found by
 * name, its stage names must equal the hiring template's string array in order, and user id 4 must
 * be among its members before the funnel is deleted.
 */
package funnel.create

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import assigned.tapAssignedRow
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.paidPlan
import co.quateto.gap.signInAtKanban
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pipeline.PipelineType

/** A funnel created with a picked member and the hiring template: both on the server. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class CreateFunnelFieldsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun aFunnelIsCreatedWithItsMemberAndTemplateStages() {
        paidPlan()
        val app = AppDriver()
        app.signInAtKanban()
        app.waitFor("funnel switcher") { app.activity.findViewById<View>(R.id.clickableToolbar)?.takeIf { it.isShown } }.performClick()
        app.tap(app.activity.getString(R.string.funnels_header_create))
        app.waitFor("create funnel screen") { app.activity.topScreen as? CreateFunnelScreen }
        val name = "Найм " + System.nanoTime()
        app.waitFor("name field") { app.views().filterIsInstance<EditText>().firstOrNull { it.isShown } }.setText(name)

        app.tapAssignedRow("the members row")
        app.tapRow("Ольга Попова", nested = true)
        // Submit on the member picker returns to the form, where the picked member's name must
        // then be shown.
        app.waitForView<View>(R.id.submitButton).performClick()
        app.waitFor("back on the form") { app.activity.topScreen as? CreateFunnelScreen }
        app.waitFor("the picked member") { app.withText("Ольга Попова") }

        val template = app.waitFor("template field") { app.views().filterIsInstance<Spinner>().firstOrNull { it.isShown } }
        // The spinner reports a selection only after a touch, as a user's pick.
        template.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // The position comes from the enum ordinal, so the spinner's entries must follow
        // PipelineType's declaration order.
        template.setSelection(PipelineType.HIRING.ordinal)
        app.idle()
        app.tap(app.activity.getString(R.string.funnel_create))

        val funnel = app.waitFor("the funnel on the server") {
            // Scans the funnel list for the exact unique name. firstOrNull gives null until it
            // appears, which makes waitFor retry.
            api("GET", "funnels").getJSONArray("data").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }.firstOrNull { it.optString("name") == name }
        }
        val id = funnel.getLong("id")
        val stages = api("GET", "funnels/$id").getJSONArray("stages").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("name") } }
        // The two are compared as ordered lists, so a missing, extra or reordered stage fails.
        assertEquals(app.activity.resources.getStringArray(PipelineType.HIRING.stages).toList(), stages)
        val members = api("GET", "funnels/$id/users").getJSONArray("data").let { users -> (0 until users.length()).map { users.getJSONObject(it).getLong("id") } }
        // Only membership is checked. Other users may also be members.
        assertTrue(4L in members)
        // Runs only after the assertions pass. A failure leaves the funnel on the server.
        api("DELETE", "funnels/$id")
    }
}
