/*
 * Completes the given deferred with true when a client notification shows that the client with the
 * captured id has an archived timestamp.
 */
package client.repository

import co.quateto.core.model.ClientEvent
import co.quateto.core.model.NotificationEvent
import kotlinx.coroutines.CompletableDeferred

internal class AwaitArchiveSuspend(
	val id: Long,
) : suspend (NotificationEvent, CompletableDeferred<Boolean>) -> Unit {

	override suspend operator fun invoke(event: NotificationEvent, deferred: CompletableDeferred<Boolean>) {
		if (event is ClientEvent) {
			if (event.trackable.id == id) {
				// Matching events without archivedAt leave the deferred incomplete, and it is
				// never completed with false here.
				if (event.trackable.archivedAt != null) {
					deferred.complete(true)
				}
			}
		}
	}
}
