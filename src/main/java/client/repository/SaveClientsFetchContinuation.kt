/*
 * Fetches the FieldDefinition list the tag DAO returns for all given clients' ids under "CLIENT".
 */
package client.repository

import app.chats.entity.FieldDefinition
import com.belbero.model.contact.Client

class SaveClientsFetchContinuation(private val repository: ClientRepository, private val clients: List<Client>) {
    suspend fun invoke(): List<FieldDefinition> =
        repository.tagDao.findTagsByIds(clients.map { it.id }, "CLIENT")
}
