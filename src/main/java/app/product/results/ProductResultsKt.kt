/*
 * Stores and awaits a product list on a UserSelectionRequest under one result tag, so both
 * functions must use the same string.
 */
package app.product.results

import app.selection.UserSelectionRequest
import com.belbero.model.product.Product

suspend fun UserSelectionRequest.loadProducts(): List<Product>? {
    return awaitResult("PRODUCTS_RESULT_TAG")
}

fun UserSelectionRequest.saveProducts(products: List<Product>): Boolean {
    return setResult("PRODUCTS_RESULT_TAG", products)
}
