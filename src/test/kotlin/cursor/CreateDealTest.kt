/*
 * Opens the deal form from the kanban's button, types a unique name and saves. It then waits for
 * three things in order: the name in the server's stage_id=1 deals, the form leaving the top of
 * the stack, and the name showing in the kanban. It first calls paidPlan() with its default
 * features and funnel limit.
 */
package cursor

import android.view.View
import android.widget.EditText
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.apiCall
import co.quateto.gap.paidPlan
import co.quateto.gap.signInAtKanban
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The kanban's new-deal button opens the deal form; the deal it creates is on the server and in the kanban. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class CreateDealTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * Only the raw body is returned; the test checks it with contains() and does not parse it.
     */
    private fun serverDeals(): String = apiCall("GET", "preview/deals?stage_id=1&limit=1000").second

    @Test
    fun newDealButtonCreatesADeal() {
        paidPlan()
        val app = AppDriver()
        app.signInAtKanban()
        // Waiting for the funnel's name makes sure the kanban has loaded before the button is
        // looked for.
        app.waitFor("funnel name") { app.withText("Продажи") }
        app.waitFor("new-deal button") { app.activity.findViewById<View>(R.id.fab)?.takeIf { it.isShown } }.performClick()
        app.idle()
        app.waitFor("deal form") { app.activity.topScreen as? CreateDealScreen }
        val name = "Новая из формы " + System.nanoTime()
        app.waitFor("name field") { app.views().filterIsInstance<EditText>().firstOrNull { it.isShown } }.setText(name)
        app.idle()
        app.activity.findViewById<View>(R.id.i).performClick()
        app.waitFor("the deal on the server") { serverDeals().takeIf { it.contains(name) } }
        // Any top screen other than the form counts as closed.
        app.waitFor("form closed") { if (app.activity.topScreen !is CreateDealScreen) true else null }
        app.waitFor("the new deal in the kanban") { app.withText(name) }
    }
}
