/*
 * Turns a user's statuses into display items and lets callers set or clear that user's status,
 * reporting each outcome as an event. The repository's status flow is filtered and then mapped
 * into items built for userId. setStatus and clearStatus run in the host's scope. Success emits
 * CloseAction, failure emits a ToastMessage carrying the error message, and Loading emits nothing.
 */
package app.statuses

import android.content.Context
import app.ui.items.StatusItem
import app.items3.DecoratedItem
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.ui3.CloseAction
import app.ui3.ToastMessage
import com.belbero.model.user.UserStatus
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import userstatus.UserStatusRepository

class StatusesViewModel(
    val userId: Long
) : TaggedCoroutineHost(), KoinComponent {
    private val repository by inject<UserStatusRepository>()
    private val context by inject<Context>()

    /**
     * mapNotNull drops emissions whose data is null, so items only changes when a list is present.
     */
    private val statuses: Flow<List<UserStatus>> = repository.statusesFlow().mapNotNull {
        it.data
    }

    val items: Flow<List<DecoratedItem<*>>> = statuses.map {
        StatusItem.buildStatusItems(it, userId, context)
    }

    /**
     * Built with no replay or buffer, so an event emitted while nothing is collecting is lost.
     */
    val events = MutableSharedFlow<RequestResult>()

    fun clearStatus(): Job = scope.launch {
        // Callers can use the returned Job to wait for or cancel the request.
        when (val result = repository.clearStatus()) {
            is LoadResult.Success -> {
                events.emit(CloseAction)
            }

            is LoadResult.Failure -> {
                events.emit(ToastMessage(text = result.error.message))
            }

            is LoadResult.Loading -> {}
        }
    }

    /**
     * The status id goes to the repository unchanged.
     */
    fun setStatus(status: Long): Job = scope.launch {
        when (val result = repository.setStatus(status)) {
            is LoadResult.Success -> {
                events.emit(CloseAction)
            }

            is LoadResult.Failure -> {
                events.emit(ToastMessage(text = result.error.message))
            }

            is LoadResult.Loading -> {}
        }
    }
}
