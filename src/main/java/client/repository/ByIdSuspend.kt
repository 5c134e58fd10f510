/*
 * Fetches one client by id straight from the API and returns its data without touching local
 * storage.
 */
package client.repository

import com.belbero.model.contact.Client

internal class ByIdSuspend(
	val repository: ClientRepository,
	val id: Long,
) : suspend () -> Client {

	override suspend operator fun invoke(): Client {
		return repository.apiService.getClientById(id).data
	}
}
