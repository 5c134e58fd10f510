/*
 * Dialog callback that lets the user pick a snooze date and time and then schedules a reminder for
 * it.
 */
package app.client.activity

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import app.ui4.pickDateTime
import kotlinx.coroutines.launch

private class SnoozeActionsListener(
    private val screen: ClientActivityScreen
) : (DialogInterface) -> Unit {

    override fun invoke(p1: DialogInterface) {
        // Only an AppCompatActivity owner supplies the fragment manager the picker needs, and any
        // other owner does nothing.
        when (val type = screen.ownerActivity) {
            is AppCompatActivity -> {
                val fm = type.supportFragmentManager

                if (fm != null) {
                    // The picker suspends, so it runs on the screen's scope and scheduling waits
                    // for the chosen value.
                    screen.scope.launch {
                        val dateTime = fm.pickDateTime(null, true)
                        screen.scheduleReminder(dateTime)
                    }
                }
            }
        }
    }
}
