package app.repository2

import app.chats.entity.FieldDefinition
import com.belbero.model.product.Product

/**
 * Mirrors [saveProductLinksCoroutine], but looks the tags up under the `"SERVICE"` field.
 */
suspend fun saveServiceLinksCoroutine(repository: ProductRepository, services: List<Product>): List<FieldDefinition> =
    repository.dealStore.findTagsByIds(services.map { it.id }, "SERVICE")
