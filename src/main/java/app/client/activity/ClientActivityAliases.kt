package app.client.activity

import app.navigation.BaseViewModel
import app.ui3.ToastMessage
import com.belbero.model.inbox.RequestStatus

/**
 * [ClientActivityViewModel.updateRequest] under the argument names the request-edit coroutine
 * uses: [requestId] is the responsible user's id and [notify] the read flag.
 */
internal suspend fun ClientActivityViewModel.updateRequest(requestId: Long?, status: RequestStatus?, notify: Boolean?) =
    updateRequest(responsibleUserId = requestId, status = status, read = notify)

/** A toast showing [message]: [ToastMessage] under the argument name the attach-to-client collector uses. */
internal fun ToastMessage(message: String?) = ToastMessage(text = message)

/** Cancels the view model's work once its screen is destroyed: [BaseViewModel.cancelAll]. */
internal fun BaseViewModel.clear() = cancelAll()
