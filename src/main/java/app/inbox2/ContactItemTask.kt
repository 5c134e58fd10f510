/*
 * Turns client and organization lists into inbox task wrappers and builds the contact-detail rows
 * shown for them. Tags are fetched once per list and matched to each item by its multi-select ids.
 * For clients, users and inbox contacts are loaded in coroutines on the given scope and pushed
 * into tasks that have already been returned.
 */
package app.inbox2

import app.inbox3.InboxRepository
import app.repository2.CustomTagRepository
import app.user.UserRepository
import com.belbero.model.contact.Client
import com.belbero.model.contact.Organization
import com.belbero.model.inbox.InboxContactKind
import com.belbero.model.properties.DataType
import com.belbero.model.properties.PropertyValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.koin.core.Koin

suspend fun List<Client>.asClientTasks(
    definitions: Koin,
    scope: CoroutineScope
): List<ClientInbox> {
    val tagRepository = definitions.get<CustomTagRepository>()
    val userRepository = definitions.get<UserRepository>()
    val inboxRepository = definitions.get<InboxRepository>()

    // A single tagsFromProperties call covers every client's properties, and each task below picks
    // its tags from this shared result.
    val tags = map { it.properties }
        .flatten()
        .let { tagRepository.tagsFromProperties(it) }

    // A client's tag ids are all values of its MULTI_SELECT properties; such a property that is
    // not a PropertyValue.MultiSelect adds none.
    val tasks = map { client ->
        val tagIds =
            client.properties.filter { it.dataType == DataType.MULTI_SELECT }
                .flatMap { (it as? PropertyValue.MultiSelect)?.value ?: listOf() }
        ClientInbox(
            client,
            tags = tags.filter { it.id in tagIds }
        )
    }

    // Neither launch is awaited, so tasks may be returned without user or contact data and filled
    // in later through updateUser and updateContacts.
    scope.launch {
        val contactIds = tasks
            .map { it.userId }
            .toSet().minus(-1L)
            .toList()
        val contacts = userRepository.byIdsFlow(contactIds)
        // Each users list the flow emits is pushed to every task.
        contacts.collect { users ->
            tasks.forEach { it.updateUser(users) }
        }
    }

    scope.launch {
        val contactIds = tasks
            .flatMap { it.contactIds }
            .toSet().minus(-1L)
            .toList()
        // Contacts are fetched once; missing data becomes an empty list, so updateContacts still
        // runs for every task.
        val contacts = inboxRepository.contactsByIds(contactIds).data.orEmpty()
        tasks.forEach { it.updateContacts(contacts) }
    }

    return tasks
}

suspend fun List<Organization>.asOrganizationTasks(
    definitions: Koin
): List<OrganizationTask> {
    val tagRepository = definitions.get<CustomTagRepository>()

    val tags = map { it.properties }
        .flatten()
        .let { tagRepository.tagsFromProperties(it) }

    return map { client ->
        val tagIds =
            client.properties.filter { it.dataType == DataType.MULTI_SELECT }
                .flatMap { (it as? PropertyValue.MultiSelect)?.value ?: listOf() }
        OrganizationTask(client, tags.filter { it.id in tagIds })
    }
}

fun ClientInboxSource.contactDetails(): Flow<List<ValueRange>> {

    // Phones and emails are known up front and lead every emitted list; sources other than
    // ClientInbox get none.
    val initial = if (this is ClientInbox) buildList {
        client.phones.forEach {
            add(
                ValueRange(
                    ContactDetailType.PHONE,
                    ContactDetailStyle.DEFAULT,
                    it
                )
            )
        }
        client.emails.forEach {
            add(
                ValueRange(
                    ContactDetailType.EMAIL,
                    ContactDetailStyle.DEFAULT,
                    it
                )
            )
        }
    } else listOf()


    // The leading empty list lets the initial rows appear before contactsFlow delivers anything.
    return contactsFlow
        .onStart { emit(emptyList()) }
        .map { contacts ->
            buildList {
                addAll(initial)
                contacts.forEach {
                    val style = when (it.kind) {
                        InboxContactKind.TELEGRAM -> ContactDetailStyle.TELEGRAM
                        InboxContactKind.INSTAGRAM -> ContactDetailStyle.INSTAGRAM
                        InboxContactKind.WHATSAPP -> ContactDetailStyle.WHATSAPP
                        else -> ContactDetailStyle.DEFAULT
                    }
                    add(
                        ValueRange(
                            it.kind.iconRes,
                            style,
                            it.displayName(),
                        )
                    )
                }
                // One empty entry per contact id while no contacts have been received
                if (contacts.isEmpty() && contactIds.isNotEmpty()) {
                    // With 2 phones, 1 email and 3 contact ids, the first emission holds 3 real
                    // rows plus 3 blank ones.
                    contactIds.forEach {
                        add(ValueRange(-1, -1, ""))
                    }
                }
            }
        }
}
