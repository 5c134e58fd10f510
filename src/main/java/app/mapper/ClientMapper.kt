package app.mapper

import app.chat.model.ClientContext
import app.chats.entity.Customer
import app.chats.entity.Link
import app.mapping.Converter
import com.belbero.model.AssignedUser
import com.belbero.model.contact.Client
import com.belbero.model.contact.ClientPermissions
import property.mapping.PropertyValueMapper
import java.util.Locale

/**
 * Mapper for converting between Client domain model and Customer entity.
 */
object ClientMapper : Converter<Client, Customer, ClientContext> {

    /**
     * Convert Client domain model to list of contact entries.
     *
     * @param model Client domain model
     * @return List of Link
     */
    fun toContactEntries(model: Client): List<Link> {
        // Each entry gets id -1, so ids do not tell entries apart; parentId ties them to the
        // client. The "phone" and "email" type strings must match the filters in toModel and
        // toModelWithUsers, which rebuild the lists from them.
        val phoneEntries = model.phones.map { phone ->
            Link(
                id = -1,
                parentId = model.id,
                type = "phone",
                value = phone
            )
        }
        val emailEntries = model.emails.map { email ->
            Link(
                id = -1,
                parentId = model.id,
                type = "email",
                value = email
            )
        }
        // Phones come before emails, each in its original order. For example, 2 phones and 1 email
        // give 3 links, with the phones first. Empty lists give an empty result.
        return phoneEntries + emailEntries
    }

    /**
     * Convert ClientContext to Client domain model.
     *
     * @param compound ClientContext with all related data
     * @return Client domain model
     */
    override fun toModel(compound: ClientContext): Client {
        // Contacts whose type is neither "phone" nor "email" are dropped. assignedUsers is not
        // passed here. Apart from that, this matches toModelWithUsers, so edits belong in both.
        return Client(
            id = compound.client.id,
            formatOrderNumber = compound.client.formatOrderNumber,
            fullName = compound.client.fullName,
            organization = compound.organizationContext?.let { OrganizationMapper.toModel(it) },
            address = compound.client.address,
            additional = compound.client.additional,
            createdAt = compound.client.createdAt,
            archivedAt = compound.client.archivedAt,
            phones = compound.contacts.filter { it.type == "phone" }.map { it.value },
            emails = compound.contacts.filter { it.type == "email" }.map { it.value },
            properties = PropertyValueMapper.toModels(compound.properties),
            userId = compound.client.userId,
            permissions = ClientPermissions(
                compound.client.archive,
                compound.client.delete
            ),
            chatId = compound.client.chatId,
            inboxId = compound.client.inboxId
        )
    }

    /**
     * Convert Client domain model to Customer entity.
     *
     * @param model Client domain model
     * @param id Unused, kept for interface compliance
     * @return Customer entity
     */
    override fun toEntity(model: Client, id: Long): Customer {
        // fullNameLowercase uses the device's default locale, so the same name can lower-case
        // differently between locales, for example a Turkish dotted I. Null permissions store
        // false for both flags. Only the organization id is kept; contacts go through
        // toContactEntries.
        return Customer(
            id = model.id,
            formatOrderNumber = model.formatOrderNumber,
            fullName = model.fullName,
            organizationId = model.organization?.id,
            address = model.address,
            additional = model.additional,
            createdAt = model.createdAt,
            archivedAt = model.archivedAt,
            fullNameLowercase = model.fullName.lowercase(Locale.getDefault()),
            userId = model.userId,
            archive = model.permissions?.archive ?: false,
            delete = model.permissions?.delete ?: false,
            chatId = model.chatId,
            inboxId = model.inboxId
        )
    }

    /**
     * Convert ClientContext to Client domain model with assigned users.
     *
     * @param compound ClientContext with all related data
     * @param assignedUsers List of assigned users
     * @return Client domain model with assigned users
     */
    fun toModelWithUsers(
        compound: ClientContext,
        assignedUsers: List<AssignedUser>
    ): Client {
        // This is identical to toModel except for assignedUsers, which the caller supplies and
        // which toEntity does not store.
        return Client(
            id = compound.client.id,
            formatOrderNumber = compound.client.formatOrderNumber,
            fullName = compound.client.fullName,
            organization = compound.organizationContext?.let { OrganizationMapper.toModel(it) },
            address = compound.client.address,
            additional = compound.client.additional,
            createdAt = compound.client.createdAt,
            archivedAt = compound.client.archivedAt,
            phones = compound.contacts.filter { it.type == "phone" }.map { it.value },
            emails = compound.contacts.filter { it.type == "email" }.map { it.value },
            previewUsers = assignedUsers,
            properties = PropertyValueMapper.toModels(compound.properties),
            userId = compound.client.userId,
            permissions = ClientPermissions(
                compound.client.archive,
                compound.client.delete
            ),
            chatId = compound.client.chatId,
            inboxId = compound.client.inboxId
        )
    }
}
