package app.repository2

import app.db.entity.ChatReference
import com.belbero.model.product.Product

/**
 * Mirrors [saveProductLinksCoroutine], but looks the tags up under the `"SERVICE"` field.
 */
suspend fun saveServiceLinksCoroutine(repository: ProductRepository, services: List<Product>): List<ChatReference> =
    repository.dealStoreOf().findTagsByIds(services.map { it.id }, "SERVICE")
