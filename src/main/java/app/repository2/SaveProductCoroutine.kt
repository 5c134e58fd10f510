package app.repository2

import app.mapper.ProductMapper
import com.belbero.model.product.Product
import property.mapping.PropertyValueMapper

/**
 * Saves the product's user when it has one, then inserts the product itself and
 * finally stores its property links together with [SaveProductAction].
 */
suspend fun saveProductCoroutine(repository: ProductRepository, product: Product) {
    // The user is saved before the product is inserted, so the product row is written only after
    // its user.
    product.user?.let { repository.userStore.saveUser(it) }
    // An already stored product is left unchanged here.
    repository.productDao.insertIfAbsent(ProductMapper.toEntity(product))
    val tagRefs = PropertyValueMapper.toEntities(product.properties, product.id)
    repository.dealStore.upsertAll(tagRefs, SaveProductAction(repository, product))
}
