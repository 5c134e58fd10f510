/*
 * Takes the data list out of a successful ClientListResponse and hands all of it to the
 * repository's saveAll.
 */
package client.repository

import co.quateto.core.model.ClientListResponse
import com.belbero.networking.LoadResult

class ClientsListHandler(
    private val repository: ClientRepository
) {
    suspend operator fun invoke(response: LoadResult.Success<ClientListResponse>) {
        val clients = response.payload.data
        repository.saveAll(clients)
    }
}
