/*
 * Builds an ActionSheetDialog on a bare Robolectric activity and adds three actions, one with
 * bottom gravity. It shows the dialog, reads the button order from the action container and clicks
 * one button. The handler lambda collects each result it receives into a list, which is checked
 * after the main looper is drained.
 */
package dialog

import android.app.Activity
import android.widget.LinearLayout
import app.navigation.RequestResult
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The action sheet places its actions by gravity and hands the tapped one to the handler. */
@RunWith(RobolectricTestRunner::class)
class ActionSheetDialogTest {

    /** App starts Koin for each test; the next test's App needs it stopped. */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()


    /**
     * Marker results with no state. Results in the handled list are compared to these singletons
     * by equality, so each action is known by its object.
     */
    private object Archive : RequestResult
    private object Delete : RequestResult
    private object Mute : RequestResult

    @Test
    fun tappedActionReachesItsHandlerAndClosesTheSheet() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val handled = mutableListOf<RequestResult>()
        val dialog = ActionSheetDialog(activity)
        // Delete is listed first but has bottom gravity. The check below expects it after the two
        // actions that set no gravity, and those two keep their list order.
        dialog.addActions(
            listOf(
                ActionItem(android.R.drawable.ic_delete, title = "Delete", gravity = Gravity.BOTTOM, action = Delete),
                ActionItem(android.R.drawable.ic_menu_save, title = "Archive", action = Archive),
                ActionItem(android.R.drawable.ic_lock_silent_mode, title = "Mute", action = Mute),
            )
        ) { handled += it }
        dialog.show()

        val actions = dialog.findViewById<LinearLayout>(ViewIds.actionContainer)!!
        val titles = (0 until actions.childCount).map { (actions.getChildAt(it) as MaterialButton).text.toString() }
        assertEquals(listOf("Archive", "Mute", "Delete"), titles)

        // Child 1 in the placed order is Mute, not the second listed item. The handler must
        // therefore get the action of the tapped button, not the action at the same index of the
        // input list.
        actions.getChildAt(1).performClick()
        // Runs whatever the click posted to the main looper before handled and isShowing are
        // checked.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<RequestResult>(Mute), handled)
        assertFalse(dialog.isShowing)
    }
}
