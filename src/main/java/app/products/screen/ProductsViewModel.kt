/*
 * Holds the search query and two paged sources, one for products and one for services, both
 * created with this host's job. Deletion runs in the host's scope and reports failures as a toast
 * through the events channel. setQuery normalises the text, then pushes it into both sources and
 * marks each as loading.
 */
package app.products.screen

import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.products2.ProductsDataSource
import app.repository2.ProductRepository
import app.ui3.ToastMessage
import com.belbero.model.product.ProductType
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class ProductsViewModel : TaggedCoroutineHost() {

    private val repository: ProductRepository by inject()

    /**
     * Keeps the text exactly as typed, even when it is too short to be used as a query.
     */
    var currentQuery = ""
        private set

    val productsList = ProductsDataSource(ProductType.PRODUCT, job)

    val servicesList = ProductsDataSource(ProductType.SERVICE, job)

    val events = Channel<RequestResult>()

    /**
     * Success is ignored. On failure, send suspends until a receiver takes the message, because a
     * default Channel has no buffer.
     */
    fun deleteProduct(productId: Long): Job = scope.launch {
        when (repository.deleteById(productId)) {
            is LoadResult.Failure -> events.send(ToastMessage(R.string.generic_failure))
            else -> {}
        }
    }

    fun setQuery(query: String) {
        currentQuery = query
        // Queries shorter than three characters search for everything
        val validQuery = if (query.length < 3) "" else query
        // For example, "ab" becomes "" and returns early if the products query is already "",
        // while "abc" is applied to both lists. Only the products list is checked, because both
        // lists are always set together.
        if (productsList.searchQuery.value == validQuery) {
            return
        }
        productsList.searchQuery.value = validQuery
        productsList.setLoading(true)
        servicesList.searchQuery.value = validQuery
        servicesList.setLoading(true)
    }

}
