package app.mapper

import app.chats.entity.Account
import app.mapping.Converter
import usermapping.UserMapper
import com.belbero.model.product.Product
import com.belbero.model.product.ProductType
import app.chat.model.ProductContext
import property.mapping.PropertyValueMapper

/**
 * Mapper for converting between Product domain model and Account entity.
 */
object ProductMapper : Converter<Product, Account, ProductContext> {

    /**
     * Convert ProductContext to Product domain model.
     *
     * @param compound ProductContext with all related data
     * @return Product domain model
     */
    override fun toModel(compound: ProductContext): Product {
        // valueOf throws IllegalArgumentException if the stored type no longer matches a
        // ProductType constant. toEntity stores the enum name, so renaming a constant breaks saved
        // rows.
        return Product(
            id = compound.product.id,
            type = ProductType.valueOf(compound.product.type),
            name = compound.product.name,
            number = compound.product.number,
            price = compound.product.price,
            units = compound.product.units,
            createdAt = compound.product.createdAt,
            updatedAt = compound.product.updatedAt,
            properties = PropertyValueMapper.toModels(compound.properties),
            user = compound.owner?.let { UserMapper.toUserFromEntity(it) }
        )
    }

    /**
     * Convert Product domain model to Account entity.
     *
     * @param model Product domain model
     * @param id Unused, kept for interface compliance
     * @return Account entity
     */
    override fun toEntity(model: Product, id: Long): Account {
        // Inside with(model), bare names read the model's properties. Properties are not stored in
        // Account, and the owner is kept only by id.
        return with(model) {
            Account(
                id = model.id,
                name = name,
                type = type.name,
                number = number,
                price = price,
                units = units,
                createdAt = createdAt,
                updatedAt = updatedAt,
                ownerId = user?.id,
            )
        }
    }
}
