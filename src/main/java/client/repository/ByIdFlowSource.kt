/*
 * Provides a client flow to callers of this suspend function type, and collectors receive no
 * client.
 */
package client.repository

import com.belbero.model.contact.Client
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class ByIdFlowSource : suspend () -> Flow<Client> {

	override suspend operator fun invoke(): Flow<Client> {
		// Completes without emitting anything
		return flow {

		}
	}
}
