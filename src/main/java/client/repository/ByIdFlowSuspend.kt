package client.repository

import com.belbero.model.contact.Client
import com.belbero.model.properties.EntityType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.g_2
import kotlinx.coroutines.flow.map
import app.mapper.ClientMapper

internal class ByIdFlowSuspend(
	val repository: ClientRepository,
	val id: Long,
) : suspend () -> Flow<Client?> {

	override suspend operator fun invoke(): Flow<Client?> {
		return g_2.t(
			repository.clientLocalDao.observeShelfItems(
				id = id,
			),
		).map { item ->
			val users = repository.syncRepository.fetchAssigned(
				parent = EntityType.CLIENT,
				parentId = id,
				limit = 5,
			)

			ClientMapper.toModelWithUsers(
				item = item,
				users = users,
			)
		}
	}
}
