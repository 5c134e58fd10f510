/*
 * Updates an inbox request's status through the screen's view model and reacts to the outcome. A
 * success runs the optional callback, and a failure shows its message in a snackbar.
 */
package app.client.activity

import com.belbero.model.inbox.RequestStatus
import com.belbero.networking.LoadResult
import app.ui4.showSnackbar

internal class RequestUpdateCoroutine(
    private val screen: ClientActivityScreen,
    private val requestId: Long?,
    private val status: RequestStatus,
    private val notify: Boolean?,
    private val onSuccess: (() -> Unit)?
) {

    suspend operator fun invoke() {
        val actionResult = screen.viewModel.updateRequest(
            requestId = requestId,
            status = status,
            notify = notify,
        )

        // A result that is neither Success nor Failure does nothing, and a null onSuccess makes a
        // success silent.
        if (actionResult is LoadResult.Success) {
            onSuccess?.invoke()
        } else if (actionResult is LoadResult.Failure) {
            // Shows no snackbar when the screen has no view. A missing message gives empty text.
            screen.view?.showSnackbar(text = actionResult.message.orEmpty())
        }
    }
}
