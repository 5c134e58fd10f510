/*
 * Keeps products and their links to deals in step between a REST API and local DAOs. Network
 * methods build a request inside suspendRequest or flowRequest and turn any non-2xx status into a
 * ResponseException. In onSuccessBlock they write the decoded result through the save overloads or
 * the chat cache. Each save overload runs inside transactor.runInTransaction. The deal variant
 * writes product rows before the deal link rows that carry their ids. fetchProductsByType and the
 * flow sources read from local DAOs rather than the network.
 */
package app.repository2

import app.chat2.ChatRepository
import app.chats.converter.DatabaseTransactions
import app.chats.entity.DealProduct2
import app.db.dao.PageDao
import app.db.dao.QuoteDao
import app.db.dao.TagDao
import app.mapper.ProductMapper
import app.user.UserRepository
import co.quateto.core.model.Chat
import co.quateto.core.model.products.DealProductRequest
import co.quateto.core.model.products.DealProductsResponse
import co.quateto.core.model.products.ProductRequest
import com.belbero.model.DataEnvelope
import com.belbero.model.product.DealProduct
import com.belbero.model.product.Product
import com.belbero.model.product.ProductType
import com.belbero.networking.flowRequest
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import property.mapping.PropertyValueMapper
import java.util.Locale

class ProductRepository : KoinComponent {

    /**
     * All dependencies are resolved lazily from Koin on first access, so a Koin context must be
     * started before any method here touches them.
     */
    internal val cache: ChatRepository by inject()
    internal val userStore: UserRepository by inject()
    internal val productDao: PageDao by inject()
    internal val dealProductDao: QuoteDao by inject()
    internal val dealStore: TagDao by inject()
    private val transactor: DatabaseTransactions by inject()
    private val apiClient: HttpClient by inject()

    /**
     * Saves the products themselves through save(List<Product>) first. It then replaces this
     * deal's link rows with one DealProduct2 per entry, carrying its amount. The block passed to
     * replaceAll removes the existing rows for dealId.
     */
    suspend fun save(products: List<DealProduct>, dealId: Long) {
        transactor.runInTransaction {
            save(products.map { it.product })
            val entities = products.map { DealProduct2(dealId, it.product.id, it.amount) }
            dealProductDao.replaceAll(entities) {
                dealProductDao.deleteQuotes(listOf(dealId))
            }
        }
    }

    suspend fun save(products: List<Product>) {
        transactor.runInTransaction {
            // Products without a user are skipped by mapNotNull, so a list whose products all lack
            // users saves no users.
            userStore.saveUsers(products.mapNotNull { it.user })
            productDao.deleteMissing(ProductMapper.toEntities(products))

            // Property rows are split by type because each upsertAll call looks up existing rows
            // under its own type string. A product whose type is neither PRODUCT nor SERVICE gets
            // no property rows here.
            val productItems = products.filter { it.type == ProductType.PRODUCT }
            val serviceItems = products.filter { it.type == ProductType.SERVICE }

            val productLinksEntities = productItems.flatMap { product ->
                PropertyValueMapper.toEntities(product.properties, product.id)
            }
            // Only rows for these product ids are looked up, so the SERVICE pass below leaves them
            // untouched.
            dealStore.upsertAll(productLinksEntities) {
                dealStore.findTagsByIds(productItems.map { it.id }, "PRODUCT")
            }

            val serviceLinksEntities = serviceItems.flatMap { product ->
                PropertyValueMapper.toEntities(product.properties, product.id)
            }
            dealStore.upsertAll(serviceLinksEntities) {
                dealStore.findTagsByIds(serviceItems.map { it.id }, "SERVICE")
            }
        }
    }

    /**
     * Single-product form of the list overload, used as the onSuccessBlock target by byId, create,
     * editById and flowById.
     */
    suspend fun save(product: Product) {
        transactor.runInTransaction {
            save(listOf(product))
        }
    }

    /**
     * PATCHes deals/{dealId} with the request body and decodes the reply as a Chat, which
     * onSuccessBlock stores through cache.cacheChat.
     */
    suspend fun saveDealProducts(
        dealId: Long, request: DealProductRequest
    ) = suspendRequest(
        requestBlock = {
            val response = apiClient.patch("deals/$dealId") {
                setBody(request)
            }
            // Non-2xx responses are reported as ResponseException with the request URL
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Chat>()
        },
        builderBlock = {
            onSuccessBlock { cache.cacheChat(it.payload) }
        })

    /**
     * Fetches one product from customer_items/{id}, unwraps the DataEnvelope and saves the product
     * locally on success.
     */
    suspend fun byId(id: Long) = suspendRequest(
        requestBlock = {
            val response = apiClient.get("customer_items/$id")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<Product>>().data
        },
        builderBlock = {
            onSuccessBlock { save(it.payload) }
        })

    /**
     * POSTs a new product and saves the Product the server returns, so the local row matches the
     * server's version rather than the request.
     */
    suspend fun create(productRequest: ProductRequest) = suspendRequest(
        requestBlock = {
            val response = apiClient.post("customer_items") {
                setBody(productRequest)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<Product>>().data
        },
        builderBlock = {
            onSuccessBlock { save(it.payload) }
        })

    /**
     * Deletes only the local row and sends no request; deleteById calls this after the server
     * answers with a success status.
     */
    suspend fun removeById(typedId: Long) {
        productDao.deletePage(typedId)
    }

    /**
     * The type argument is Unit because the request block reads no body. Only the status is
     * checked before the local row is removed.
     */
    suspend fun deleteById(id: Long) = suspendRequest<Unit>(
        requestBlock = {
            val response = apiClient.delete("customer_items/$id")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
        },
        builderBlock = {
            onSuccessBlock { removeById(id) }
        })

    /**
     * PATCHes the product and saves the server's updated version, not productRequest.
     */
    suspend fun editById(
        typedId: Long,
        productRequest: ProductRequest
    ) = suspendRequest(
        requestBlock = {
            val response = apiClient.patch("customer_items/$typedId") {
                setBody(productRequest)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<Product>>().data
        },
        builderBlock = {
            onSuccessBlock { save(it.payload) }
        })

    /**
     * Local-only read. The enum name is the search key, so ProductType.SERVICE searches for
     * "SERVICE".
     */
    suspend fun fetchProductsByType(productType: ProductType) = ProductMapper.toModels(
        productDao.searchPages(productType.name)
    )

    /**
     * Pairs a network load of one product with a local observation of the same id. The fetched
     * product is saved through save(Product).
     */
    fun flowById(typedId: Long) = flowRequest(
        requestBlock = {
            val response = apiClient.get("customer_items/$typedId")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<Product>>().data
        },
        builderBlock = {
            flowBlock {
                // With no local row, the flow emits nothing.
                NotNullProductFlow(productDao.observePagesByBook(typedId))
            }
            onSuccessBlock { save(it.payload) }
        }
    )

    /**
     * Loads the deal's products from deals/{id}/customer_items and observes local deal summaries
     * for the same deal id.
     */
    fun getProductsByDealId(typedDealId: Long) = flowRequest(
        requestBlock = {
            val response = apiClient.get("deals/$typedDealId/customer_items")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DealProductsResponse>()
        },
        builderBlock = {
            flowBlock(false) {
                DealProductsFlow(productDao.observeTagSummaries(typedDealId))
            }
            onSuccessBlock { save(it.payload.data, typedDealId) }
        }
    )

    suspend fun getProductsByQuery(productType: ProductType, query: String?) = suspendRequest(
        requestBlock = {
            val response = apiClient.get("customer_items") {
                url.parameters
                // Locale.ROOT keeps the lowercased type the same under every device locale, so
                // PRODUCT always becomes "product".
                parameter("type", productType.name.lowercase(Locale.ROOT))
                // Asks for at most 50 results, and no page parameter is sent.
                parameter("per", 50)
                // Ktor's parameter skips null values, so a null query adds no query parameter.
                parameter("query", query)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<Product>>>().data
        }
    )
}
