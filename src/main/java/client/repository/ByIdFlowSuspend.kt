/*
 * Watches the local shelf record for one client and maps each non-null emission to a Client
 * carrying up to five assigned users.
 */
package client.repository

import com.belbero.model.contact.Client
import com.belbero.model.properties.EntityType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import app.mapper.ClientMapper

internal class ByIdFlowSuspend(
	val repository: ClientRepository,
	val id: Long,
) : suspend () -> Flow<Client> {

	override suspend operator fun invoke(): Flow<Client> {
		return repository.clientLocalDao.observeShelfItems(
			id = id,
		).filterNotNull().map { item ->
			val users = repository.syncRepository.fetchAssigned(
				type = EntityType.CLIENT,
				id = id,
				limit = 5,
			)

			ClientMapper.toModelWithUsers(
				compound = item,
				assignedUsers = users,
			)
		}
	}
}
