/*
 * Deletes tocs keyed by the Long in each pair; the Organization values are not passed on.
 */
package client.repository

import com.belbero.model.contact.Organization

class SaveOrganizationsContinuation(private val repository: ClientRepository, private val organizations: List<Pair<Long, Organization>>) {
    suspend fun invoke() {
        repository.tocDao.deleteTocs(organizations.map { it.first })
    }
}
