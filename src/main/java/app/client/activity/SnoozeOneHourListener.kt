/*
 * Dialog callback that schedules a reminder on the screen for one hour after the current time.
 */
package app.client.activity

import android.content.DialogInterface
import org.joda.time.DateTime

private class SnoozeOneHourListener(
    private val screen: ClientActivityScreen
) : (DialogInterface) -> Unit {

    override fun invoke(p1: DialogInterface) {
        val dateTime = DateTime().plusHours(1)
        screen.scheduleReminder(dateTime)
    }
}
