package app.loading

import app.tasks.MessageActionsRequest
import org.koin.core.Koin

/**
 * Lets every [MessageActionsRequest.Source] registered in [koin] add its rows to [request].
 */
fun loadActions(request: MessageActionsRequest, koin: Koin) {
    koin.getAll<MessageActionsRequest.Source>().forEach { it.addActions(request) }
}
