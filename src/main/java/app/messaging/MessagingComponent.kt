/*
 * Logs incoming messages and new tokens, then turns each into a command launched on a shared
 * background IO scope.
 */
package app.messaging

import app.bridge.dispatch
import app.bridge.handleAllMatching
import app.logging.ApplicationLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class MessagingComponent : KoinComponent {

    /**
     * A supervisor job keeps one failing launch from cancelling the scope for later callbacks.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.IO)
    private val service: TokenService by inject()

    fun onMessageReceived(data: Map<String, String>) = scope.launch {
        ApplicationLog.info(
            "MessageReceived: ${data.toList().joinToString(separator = "\n") { (key, value) -> "$key : $value" }}"
        )
        MessageEvent(data).handleAllMatching(getKoin())
    }

    fun onNewToken(token: String) = scope.launch {
        ApplicationLog.info("NewToken: $token")
        // The cached token is passed second, so it fills the provider field of TokenRegistration.
        TokenRegistration(token, service.getCachedToken()).dispatch(getKoin())
    }
}
