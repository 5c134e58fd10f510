/*
 * Builds a flow of clients for a list of ids by reading the local DAO's map flow and emitting its
 * values as lists.
 */
package client.repository

import com.belbero.model.contact.Client
import kotlinx.coroutines.flow.Flow

class ByIdsLoadFlow(
    private val repository: ClientRepository,
    private val ids: List<Long>
) {
    suspend operator fun invoke(): Flow<List<Client>> = ValuesFlow(
        upstream = repository.clientLocalDao.getByIdsFlow(ids)
    )
}
