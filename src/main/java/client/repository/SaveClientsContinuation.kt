/*
 * Deletes authors for all listed clients in one call by mapping each client to its id.
 */
package client.repository

import com.belbero.model.contact.Client

class SaveClientsContinuation(private val repository: ClientRepository, private val clients: List<Client>) {
    suspend fun invoke() {
        repository.authorDao.deleteAuthors(clients.map { it.id })
    }
}
