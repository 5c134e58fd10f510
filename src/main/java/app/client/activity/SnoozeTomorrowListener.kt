/*
 * Dialog callback that schedules a reminder for 10:00 the next day in the default time zone, so a
 * tap at 23:30 Monday gives Tuesday 10:00.
 */
package app.client.activity

import android.content.DialogInterface
import org.joda.time.DateTime

private class SnoozeTomorrowListener(
    private val screen: ClientActivityScreen
) : (DialogInterface) -> Unit {

    override fun invoke(p1: DialogInterface) {
        val dateTime = DateTime().plusDays(1).withTime(10, 0, 0, 0)
        screen.scheduleReminder(dateTime)
    }
}
