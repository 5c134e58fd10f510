/*
 * Calls the view model's snooze with the stored time and passes the result to the screen's
 * handleAction.
 */
package app.client.activity

import org.joda.time.DateTime

internal class SnoozeCoroutine(
    private val screen: ClientActivityScreen,
    private val time: DateTime,
) {

    suspend operator fun invoke() {
        val actionResult = screen.viewModel.snooze(time = time)
        screen.handleAction(actionResult)
    }
}
