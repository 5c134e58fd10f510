/*
 * Fetches the FieldDefinition list the tag DAO returns for one client's id under "CLIENT".
 */
package client.repository

import app.chats.entity.FieldDefinition
import com.belbero.model.contact.Client

class SaveClientFetchContinuation(private val repository: ClientRepository, private val client: Client) {
    suspend fun invoke(): List<FieldDefinition> =
        repository.tagDao.findTagsByIds(listOf(client.id), "CLIENT")
}
