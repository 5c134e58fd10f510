package app.mapper

import app.chat.model.OrganizationContext
import app.mapping.Converter
import usermapping.UserMapper
import com.belbero.model.contact.Organization
import property.mapping.PropertyValueMapper
import java.util.Locale

/**
 * Mapper for converting between Organization domain model and Organization2 entity.
 */
object OrganizationMapper : Converter<Organization, app.chats.entity.Organization2, OrganizationContext> {

    /**
     * Convert Organization domain model to Organization2 entity.
     *
     * @param model Organization domain model
     * @param id Unused, kept for interface compliance
     * @return Organization2 entity
     */
    override fun toEntity(model: Organization, id: Long): app.chats.entity.Organization2 {
        // matchWords is the name lower-cased in the default locale, so it can differ between
        // device locales. createdAt is stored as registeredAt, and only the owner's id is kept.
        return app.chats.entity.Organization2(
            id = model.id,
            name = model.name,
            inn = model.inn,
            matchWords = model.name.lowercase(Locale.getDefault()),
            registeredAt = model.createdAt,
            ownerId = model.user?.id,
        )
    }

    /**
     * Convert OrganizationContext to Organization domain model.
     *
     * @param compound OrganizationContext with all related data
     * @return Organization domain model
     */
    override fun toModel(compound: OrganizationContext): Organization {
        // user is null when the context has no owner. Properties come from the context, not the
        // entity.
        return Organization(
            id = compound.organization.id,
            name = compound.organization.name,
            inn = compound.organization.inn,
            properties = PropertyValueMapper.toModels(compound.properties),
            createdAt = compound.organization.registeredAt,
            user = compound.owner?.let { UserMapper.toUserFromEntity(it) }
        )
    }
}
