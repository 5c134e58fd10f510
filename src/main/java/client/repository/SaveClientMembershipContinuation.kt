/*
 * Deletes authors for one client through the repository's authorDao, keyed by the client's id.
 */
package client.repository

import com.belbero.model.contact.Client

class SaveClientMembershipContinuation(private val repository: ClientRepository, private val client: Client) {
    suspend fun invoke() {
        repository.authorDao.deleteAuthors(listOf(client.id))
    }
}
