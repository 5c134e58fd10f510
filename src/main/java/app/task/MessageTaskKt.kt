package app.task

import app.bridge.resolveResulting
import app.config.AppSettings
import app.di2.tokenId
import co.quateto.core.misc.OnlineProvider
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import extras.EventQuery
import extras.ItemExtras
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import upload.UploadAttachTask
import app.definitions.a_2

/**
 * Wraps the message in a one-item list, so first() always has an element to return.
 */
suspend fun Message.asTask(scope: CoroutineScope, definitions: a_2, parameters: ChatParameters, withParent: Boolean): MessageTask = listOf(this).asTasks(scope, definitions, parameters, withParent).first()

suspend fun List<Message>.asTasks(scope: CoroutineScope, definitions: a_2, parameters: ChatParameters, withParent: Boolean): List<MessageTask> {
	val provider = definitions.i().d().g<OnlineProvider>(OnlineProvider::class, null, null)
	val settingsService = definitions.i().d().g<AppSettings>(AppSettings::class, null, null).getSettingsService()
	val userId = tokenId(settingsService)
	// Event extras are resolved once for the whole batch, not per message.
	val events = eventTasks(definitions, parameters)
	// Own messages get no provider, so their online flow is always false.
	return map { message ->
		MessageTask(
			message = message,
			userPresence = UserPresence(message.userId, if (message.userId != userId) provider else null),
			attachesTasks = message.attaches.map(::UploadAttachTask),
			parentMessageTask = message.asParentSource(),
			parentMessageSource = if (withParent) message.asThreadState() else null,
			itemExtra = events[message.id]
		)
	}.also {
		loadMessageInternals(it, scope, definitions)
	}
}

/**
 * Non-event kinds return null without running a query.
 */
suspend fun Message.eventTask(definitions: a_2, parameters: ChatParameters): ItemExtras? {
	if (kind.isEvent())
		return resolveResulting(EventQuery(kind, listOf(this), parameters), definitions)?.values?.firstOrNull()
	return null
}

/**
 * Runs one parallel query per event kind. A null result counts as empty, and a duplicate id keeps
 * the later kind's value.
 */
suspend fun List<Message>.eventTasks(definitions: a_2, parameters: ChatParameters): Map<Long, ItemExtras> {
	return coroutineScope {
		filter { it.kind.isEvent() }
			.groupBy { it.kind }
			.map { (kind, items) -> async { resolveResulting(EventQuery(kind, items, parameters), definitions) ?: emptyMap() } }
			.fold(mutableMapOf<Long, ItemExtras>()) { acc, deferred -> acc.putAll(deferred.await()); acc }
	}
}
