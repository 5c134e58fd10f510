/*
 * Answers user and call lookup commands by completing each command's deferred with data from
 * repositories that Koin supplies. canHandle accepts exactly the three types that handle matches.
 */
package co.quateto.core.misc

import app.bridge.ActionCommand
import app.bridge.BridgeHandler
import app.calls.CallsRepository
import app.calls3.CallRequest
import app.calls3.UserFlowRequest
import app.calls3.UserListRequest
import app.user.UserRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Обрабатывает команды запроса пользователей и звонков через репозитории из Koin.
 */
class CoreBridge : BridgeHandler, KoinComponent {
    /**
     * Koin injection is lazy, so the repository is resolved on first use inside handle.
     */
    private val userRepository by inject<UserRepository>()

    private val sessionRepository by inject<CallsRepository>()

    override suspend fun handle(command: ActionCommand) {
        // The when is used as a statement, so any other command type is ignored without completing
        // anything; callers should filter with canHandle first.
        when (command) {
            is UserFlowRequest -> command.toDeferred().complete(userRepository.byIdsFlow(command.userIds))
            is UserListRequest -> command.toDeferred().complete(userRepository.getCachedUsers(command.userIds))
            // A call missing from the local store fails the request instead of leaving it unanswered.
            is CallRequest -> sessionRepository.fetchById(command.callId)?.let { command.toDeferred().complete(it) }
                ?: command.toDeferred().completeExceptionally(NoSuchElementException("Call ${command.callId} is not stored"))
        }
    }

    /**
     * Must list the same types as the branches in handle, or accepted commands would never be
     * answered.
     */
    override fun canHandle(command: ActionCommand): Boolean = command is UserFlowRequest || command is UserListRequest || command is CallRequest
}
