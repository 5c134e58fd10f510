package app.repository2

import app.chats.entity.FieldDefinition
import com.belbero.model.product.Product

/**
 * Looks up the stored tags of the given products under the `"PRODUCT"` field.
 */
suspend fun saveProductLinksCoroutine(repository: ProductRepository, products: List<Product>): List<FieldDefinition> =
    repository.dealStore.findTagsByIds(products.map { it.id }, "PRODUCT")
