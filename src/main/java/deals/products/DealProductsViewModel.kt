/*
 * Shows and edits the products attached to one deal, combining the deal's product list with its
 * chat. The product list is loaded for dealId and reloaded on each emission of
 * amountRefreshTrigger. The shared flows chatFlow, dealProductsFlow and itemsFlow give the
 * subtitle and the row items. The add, remove and update calls rebuild a full DealProductRequest
 * from the current items and save it. A successful save triggers a reload, and API errors go to
 * messageChannel as toasts.
 */
package deals.products

import android.content.Context
import app.chat2.ChatRepository
import kotlinx.coroutines.flow.first
import deals.items.DealProductItem as ProductItem
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.parcel.CurrencyFormatter
import app.product.results.loadProducts
import app.repository2.ProductRepository
import app.selection.UserSelectionRequest
import app.strings.R
import app.ui3.ToastMessage
import co.quateto.core.model.products.DealProductRequest
import com.belbero.model.product.Product
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class DealProductsViewModel(private val dealId: Long) : TaggedCoroutineHost() {

	private val cartRepository by inject<ChatRepository>()
	private val apiClient by inject<ProductRepository>()

	private val context by inject<Context>()

	val chatFlow = cartRepository.observeChat(dealId).filterNotNull().shareIn(scope, SharingStarted.Eagerly, 1)

	private val amountRefreshTrigger = MutableSharedFlow<Long>(1)

	/**
	 * The emitted value is ignored and only re-runs the fetch: onStart gives the initial load, and
	 * flatMapLatest drops a fetch still running when a new trigger arrives. Non-success results
	 * are skipped.
	 */
	private val dealProductsFlow = amountRefreshTrigger
		.onStart { emit(dealId) }
		.flatMapLatest {
			apiClient.getProductsByDealId(dealId).mapNotNull { (it as? LoadResult.Success)?.payload }
		}
		.shareIn(scope, SharingStarted.Eagerly, 1)

	val messageChannel = Channel<RequestResult>(Channel.UNLIMITED)

	/**
	 * Shows the chat name when the deal has no products, otherwise the formatted total sum.
	 */
	val subtitleFlow = dealProductsFlow.combine(chatFlow) { dealProducts, chat ->
		if (dealProducts.data.isEmpty())
			chat.name
		else
			context.getString(
				R.string.deal_products_total,
				CurrencyFormatter.formatAmount(dealProducts.meta.totalSum)
			)
	}

	/**
	 * Amount editing is allowed only while the chat is active. Nothing is emitted until both flows
	 * have produced a value.
	 */
	val itemsFlow = chatFlow.combine(dealProductsFlow) { chat, products ->
		ProductItem.create(
			products.data,
			allowAmountChange = chat.isActive,
			context
		)
	}.shareIn(scope, SharingStarted.Eagerly, 1)

	fun addSelectedProduct() = scope.launch {
		// Does nothing if the selection is null or empty, and uses only the first selected
		// product.
		val result = UserSelectionRequest.loadProducts()?.firstOrNull() ?: return@launch
		attachProduct(result)
	}

	fun attachProduct(product: Product) = scope.launch {
		// Suspends until items exist, then uses the replayed latest list as a snapshot.
		val items = itemsFlow.first()
		val productItems = items.filterIsInstance<ProductItem>()
		// Appends the new product with amount 1.0 and does not merge it with an existing entry for
		// the same product.
		val newList =
			productItems.map { it.product to it.amount.first() } + (product to 1.0)

		val newRequest = DealProductRequest.create(newList)

		saveDealProducts(productItems, newRequest)
	}

	fun removeProduct(productId: Long) = scope.launch {
		val items = itemsFlow.first()

		val newList = items.filterIsInstance<ProductItem>()
			.filter { it.product.id != productId }

		val newRequest = DealProductRequest.create(
			newList.map {
				it.product to it.amount.first()
			}
		)

		saveDealProducts(newList, newRequest)
	}

	/**
	 * Resends the current list with each item's current amount value.
	 */
	fun updateProductsAmounts() = scope.launch {
		val items = itemsFlow.first()
		val newList = items.filterIsInstance<ProductItem>()
		val newRequest = DealProductRequest.create(
			newList.map {
				it.product to it.amount.first()
			}
		)
		saveDealProducts(newList, newRequest)
	}

	/**
	 * NonCancellable lets the save and its toasts finish even if scope is cancelled. On an amount
	 * error, every item passed here gets its error flag set to true if a message exists, false
	 * otherwise. Each API error sends one toast.
	 */
	private fun saveDealProducts(
		items: List<ProductItem>,
		newRequest: DealProductRequest
	) = scope.launch(Dispatchers.IO + NonCancellable) {
		val result = apiClient.saveDealProducts(dealId, newRequest)
		when (result) {
			is LoadResult.Failure -> {
				for (error in result.apiErrors) {
					if (error.field == "deal_customer_item.amount") {
						val message = error.message
						// an amount error marks every product item as invalid
						items.forEach {
							it.error.value = message != null
						}
						messageChannel.send(ToastMessage(text = message))
					} else {
						messageChannel.send(ToastMessage(text = error.message))
					}
				}
			}

			is LoadResult.Success -> {
				amountRefreshTrigger.emit(dealId)
			}

			is LoadResult.Loading -> Unit
		}
	}
}
