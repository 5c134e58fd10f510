package app.client.activity

import com.belbero.model.inbox.RequestStatus
import com.bluelinelabs.conductor.Router

/**
 * [ClientActivityViewModel.updateRequest] under the argument names the request-edit coroutine
 * uses: [requestId] is the responsible user's id and [notify] the read flag.
 */
internal suspend fun ClientActivityViewModel.updateRequest(requestId: Long?, status: RequestStatus?, notify: Boolean?) =
    updateRequest(responsibleUserId = requestId, status = status, read = notify)

/** Leaves the current screen of this router. */
internal fun Router.exit() = popCurrentController()
