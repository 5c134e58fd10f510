/*
 * When invoked, queries the deal store for field definitions by this product's single id and its
 * type name.
 */
package app.repository2

import app.chats.entity.FieldDefinition
import com.belbero.model.product.Product

internal class SaveProductAction(
    private val productRepository: ProductRepository,
    private val product: Product,
) : suspend () -> List<FieldDefinition> {
    override suspend fun invoke() = productRepository.dealStore.findTagsByIds(listOf(product.id), product.type.name)
}
