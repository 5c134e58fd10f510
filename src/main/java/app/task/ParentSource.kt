/*
 * Contract for a message's parent: its id, an observable parent that may be null, and a handler
 * for a loaded parent.
 */
package app.task

import com.belbero.model.message.ParentMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

interface ParentSource {
	val parentId: Long
	fun observe(scope: CoroutineScope): Flow<ParentMessage?>
	suspend fun handle(parent: ParentMessage)
}
