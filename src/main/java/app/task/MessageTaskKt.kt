/*
 * Turns chat messages into MessageTask objects. The online provider and app settings come from the
 * Koin root scope, and the current user's id is read from the settings. Event extras are resolved
 * once for the whole list. Each message is then wrapped with its presence, upload tasks, parent
 * source, optional thread state and event extras. The finished list has loadMessageInternals run
 * on it before it is returned, and asTask reuses this path for a single message.
 */
package app.task

import app.bridge.resolveResulting
import app.config.AppSettings
import app.di2.tokenId
import co.quateto.core.misc.OnlineProvider
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import app.command.MessageCommand
import app.event.ItemExtras
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import upload.UploadAttachTask
import org.koin.core.Koin
import org.koin.core.annotation.KoinInternalApi

suspend fun Message.asTask(scope: CoroutineScope, definitions: Koin, parameters: ChatParameters, withParent: Boolean): MessageTask = listOf(this).asTasks(scope, definitions, parameters, withParent).first()

@OptIn(KoinInternalApi::class)
suspend fun List<Message>.asTasks(scope: CoroutineScope, definitions: Koin, parameters: ChatParameters, withParent: Boolean): List<MessageTask> {
	val provider = definitions.scopeRegistry.rootScope.get<OnlineProvider>(OnlineProvider::class, null, null)
	val settingsService = definitions.scopeRegistry.rootScope.get<AppSettings>(AppSettings::class, null, null).settingsService
	val userId = settingsService.tokenId()
	val events = eventTasks(definitions, parameters)
	return map { message ->
		MessageTask(
			message = message,
			userTask = UserPresence(message.userId, if (message.userId != userId) provider else null),
			attachTasks = message.attaches.map(::UploadAttachTask),
			parentMessageTask = message.asParentSource(),
			threadTask = if (withParent) message.asThreadState() else null,
			eventTask = events[message.id]
		)
	}.also {
		it.loadMessageInternals(scope, definitions)
	}
}

suspend fun Message.eventTask(definitions: Koin, parameters: ChatParameters): ItemExtras? {
	if (kind.isEvent())
		// Only the first value of the resolved map is used, and the result is null when the
		// command yields null or an empty map.
		return MessageCommand(kind, listOf(this), parameters).resolveResulting(definitions)?.values?.firstOrNull()
	return null
}

suspend fun List<Message>.eventTasks(definitions: Koin, parameters: ChatParameters): Map<Long, ItemExtras> {
	return coroutineScope {
		// Event messages are grouped by kind so that one command per kind runs concurrently.
		// Results are merged in group order, and a later group overwrites a duplicate id.
		filter { it.kind.isEvent() }
			.groupBy { it.kind }
			.map { (kind, items) -> async { MessageCommand(kind, items, parameters).resolveResulting(definitions) ?: emptyMap() } }
			.fold(mutableMapOf<Long, ItemExtras>()) { acc, deferred -> acc.putAll(deferred.await()); acc }
	}
}
