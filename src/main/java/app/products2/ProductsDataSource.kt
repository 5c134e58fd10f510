/*
 * Keeps a sorted, de-duplicated list of products of one type and publishes it as list items plus a
 * load state. loadItems fills an in-memory buffer first from the repository cache, then from a
 * paged HTTP request whose result is saved back to the repository. loadNext appends the page after
 * the last shown product. Socket events patch the same buffer unless a longer search is active.
 * Each of these paths ends in render, which rebuilds the items, picks an insert, replace, clear or
 * no-op operation, and sets loadState.
 */
package app.products2

import android.content.Context
import app.config.AppSettings
import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.items3.Operation
import app.parcel.ListState
import app.productlist.ProductItem
import app.repository2.ProductRepository
import app.route.SocketClient
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.ProductEvent
import com.belbero.model.DataEnvelope
import com.belbero.model.product.Product
import com.belbero.model.product.ProductType
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject

class ProductsDataSource(
    type: ProductType,
    parentJob: Job
) : ListDataSource<DecoratedItem<*>>(job = parentJob) {

    private val productType: ProductType = type

    private val store: ProductRepository by inject()
    private val session: AppSettings by inject()
    private val eventBus: SocketClient by inject()
    private val apiClient: HttpClient by inject()
    private val context: Context by inject()

    /**
     * Raw buffer shared by the load paths and socket events; it may hold repeated ids, which
     * buildItems drops before display.
     */
    private val products = ArrayList<Product>()

    /**
     * Sorts by lowercased name, then by number on a tie; e.g. "apple" #2 comes before "Apple" #5.
     */
    private val comparator: Comparator<Product> = NumberComparator(NameComparator())

    val loadState = MutableStateFlow(ListState.LOADING)

    /**
     * A non-blank value is sent as the query parameter and turns an empty result into
     * EMPTY_SEARCH.
     */
    val searchQuery = MutableStateFlow("")

    init {
        eventBus.listenOn(listScope) { event ->
            operation {
                // Queries of three or more characters make incoming events be ignored; one or two
                // characters still let them through.
                if (searchQuery.value.length > 2) {
                    return@operation
                }

                // A DeleteEvent counts as a change only when its key is PRODUCT_DELETED and a
                // product with that id was actually removed.
                val changed = when (event) {
                    is ProductEvent -> {
                        // Removing and then re-adding acts as an upsert; a product whose type no
                        // longer matches productType is only removed. A ProductEvent always
                        // triggers render.
                        products.removeAll { it.id == event.trackable.id }
                        if (event.trackable.type == productType) {
                            products.add(event.trackable)
                        }
                        true
                    }

                    is DeleteEvent ->
                        event.key == EventKey.PRODUCT_DELETED &&
                            products.removeAll { it.id == event.entityId }

                    else -> false
                }

                if (changed) {
                    render()
                }
            }
        }
    }

    fun setLoading(loading: Boolean) {
        loadState.value = when (loading) {
            true -> ListState.LOADING
            // False marks a refresh rather than a first load. Both load the list again through
            // stop(), whose new items replace the current ones.
            false -> ListState.REFRESH_LOADING
        }

        stop()
    }

    private fun buildItems(): List<DecoratedItem<*>> = with(ProductItem) {
        // distinctBy keeps the first copy of each id, so an earlier entry in the buffer wins over
        // a later one.
        products.distinctBy { it.id }
            .sortedWith(comparator)
            .let { buildGroupedItems(it, session.profile.isAdmin, context) }
    }

    override fun loadNext() = loadOperation(createLockAllContext()) {
        // The cursor is the id of the last ProductItem shown; with none, null is passed and the
        // first page is requested.
        val last = items.lastOrNull { it is ProductItem } as? ProductItem

        when (val result = getFromApi(last?.product?.id)) {
            is LoadResult.Success -> {
                // A failed request adds nothing, but render still runs so loadState matches the
                // current items.
                products.addAll(result.payload)
                store.save(result.payload)
            }

            else -> Unit
        }

        render()
    }

    override fun loadItems() = loadOperation(createLockAllContext()) {
        //First, try to load from cache
        runCatching { store.fetchProductsByType(productType) }
            .getOrNull()
            ?.takeIf(List<Product>::isNotEmpty)
            ?.let { result ->
                products.clear()
                // A cache hit is shown at once; an empty or throwing cache lookup is skipped and
                // leaves the buffer as it was.
                products.addAll(result)

                render()
            }

        //Then, refresh from API and update cache
        when (val result = getFromApi(after = null)) {
            is LoadResult.Success -> {
                // A successful first page replaces the cached products entirely; on failure the
                // cached list stays shown.
                products.clear()
                products.addAll(result.payload)
                store.save(result.payload)
            }

            else -> Unit
        }

        render()
    }

    private suspend fun ListDataSource.ItemScope<DecoratedItem<*>>.render() {
        //Build the sorted, de-duplicated item list
        val buildItems = buildItems()
        val prevItems = items

        //Replace items only if needed
        val operation = when {
            // Choice of operation: no previous items means insert at 0, equal lists mean no
            // change, an empty new list means clear, and otherwise prevItems.size items are
            // replaced starting at the first previous one.
            prevItems.isEmpty() -> Operation.insert(buildItems, 0)
            prevItems == buildItems -> Operation.empty()
            buildItems.isEmpty() -> Operation.clear()
            else -> Operation.replace(buildItems, prevItems.first(), prevItems.size)
        }

        append(operation)

        //Update load state
        when {
            // An empty result shows EMPTY_SEARCH only while the query is non-blank, and EMPTY
            // otherwise.
            buildItems.isNotEmpty() -> loadState.value = ListState.LIST

            searchQuery.value.isNotBlank() ->
                loadState.value = ListState.EMPTY_SEARCH

            else -> loadState.value = ListState.EMPTY
        }
    }

    private suspend fun getFromApi(after: Long?): LoadResult<List<Product>> =
        suspendRequest({
            val response = apiClient.get("customer_items") {
                with(url.parameters) {
                    //Item type
                    append(name = "type", value = productType.name.lowercase(Locale.ROOT))

                    //Order by name ascending
                    append(name = "ordering", value = "name")
                    append(name = "direction", value = "asc")

                    //Page size
                    append(name = "per", value = threshold.toString())

                    //Last item id for pagination
                    if (after != null) {
                        // The last product id is sent as the cursor for the following page.
                        append(name = "customer_item_id", value = after.toString())
                    }

                    //Search query
                    if (searchQuery.value.isNotBlank()) {
                        append(name = "query", value = searchQuery.value)
                    }
                }
            }

            //Fail on any non-success status
            if (!response.status.isSuccess()) {
                // Throwing here hands a non-success status to suspendRequest as an error, so the
                // body is not parsed.
                throw ResponseException(response, response.request.url.toString())
            }

            response.body<DataEnvelope<List<Product>>>().data
        })

    private class NameComparator : Comparator<Product> {
        override fun compare(o1: Product, o2: Product): Int = compareValues(
            o1.name.lowercase(Locale.getDefault()),
            o2.name.lowercase(Locale.getDefault())
        )
    }

    private class NumberComparator(
        private val nameComparator: NameComparator
    ) : Comparator<Product> {
        override fun compare(o1: Product, o2: Product): Int {
            val comparison = nameComparator.compare(o1, o2)

            return if (comparison == 0)
                // Names equal after lowercasing fall back to number, so the order stays stable for
                // same-named products.
                compareValues(o1.number, o2.number)
            else
                comparison
        }
    }
}
