package messenger

import com.belbero.model.message.Message
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class FlatMapLatestCollector(
  private val owner: MessagesDataSource
) {

  /**
   * Emits everything the message store provides for the given [upstreamList]
   * into the given [flowCollector].
   */
  suspend operator fun invoke(
    flowCollector: FlowCollector<Any?>,
    upstreamList: List<Long>
  ) {
    // emitAll suspends until the store's flow completes, so an endless subscription keeps this
    // call suspended.
    flowCollector.emitAll(owner.messageStoreOf().subscribe(upstreamList))
  }
}
