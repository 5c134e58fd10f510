package app.repository2

/**
 * Deletes the quotes stored for the product with the given [id].
 */
suspend fun removeProductCoroutine(repository: ProductRepository, id: Long) {
    // Removes quotes for this one id only.
    repository.dealProductDao.deleteQuotes(listOf(id))
}
