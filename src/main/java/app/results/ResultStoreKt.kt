/*
 * Pairs each result type with a fixed private tag, so clients and organizations passed through a
 * UserSelectionRequest are saved and awaited under matching keys without callers handling tags.
 */
package app.results

import com.belbero.model.contact.Client
import com.belbero.model.contact.Organization
import app.selection.UserSelectionRequest

private const val CLIENTS_RESULT_TAG: String = "CLIENTS_RESULT_TAG"

private const val ORGANIZATIONS_RESULT_TAG: String = "ORGANIZATIONS_RESULT_TAG"

/**
 * The List<Client> type must match what saveClients stores under the same tag.
 */
suspend fun UserSelectionRequest.loadClients() =
        awaitResult<List<Client>>(tag = CLIENTS_RESULT_TAG)

suspend fun UserSelectionRequest.loadOrganizations() =
        awaitResult<List<Organization>>(tag = ORGANIZATIONS_RESULT_TAG)

fun UserSelectionRequest.saveClients(clients: List<Client>) =
        setResult(tag = CLIENTS_RESULT_TAG, value = clients)

fun UserSelectionRequest.saveOrganizations(organizations: List<Organization>) =
        setResult(tag = ORGANIZATIONS_RESULT_TAG, value = organizations)
