/*
 * Deletes tocs for one client through the repository's tocDao, keyed by the client's id.
 */
package client.repository

import com.belbero.model.contact.Client

class SaveClientSyncContinuation(private val repository: ClientRepository, private val client: Client) {
    suspend fun invoke() {
        repository.tocDao.deleteTocs(listOf(client.id))
    }
}
