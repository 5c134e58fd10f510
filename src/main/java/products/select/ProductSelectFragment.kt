/*
 * Builds a single-select screen for products of one ProductType. The type and initial ids are
 * packed into the base class Bundle, so the Bundle constructor can rebuild the same fragment
 * later. Title, empty message and search hint are chosen from the product type. Loading is
 * delegated to a SelectProductsDataSource tied to the base class job, and chosen products go to
 * UserSelectionRequest.saveProducts.
 */
package products.select

import android.os.Bundle
import androidx.core.os.bundleOf
import app.product.results.saveProducts
import com.belbero.model.product.Product
import com.belbero.model.product.ProductType
import app.selection.UserSelectionRequest
import ui.select.SelectItemsBase

internal class ProductSelectFragment(
    private val productType: ProductType,
    private val initialIds: List<Long>
) : SelectItemsBase<Product>(
    bundleOf(ARG_PRODUCT_TYPE to productType.name, ARG_INITIAL_IDS to initialIds.toLongArray())
) {

    override fun onItemsSelected(items: List<Product>) = UserSelectionRequest.saveProducts(items)

    /**
     * A Bundle without the type argument throws IllegalStateException, while missing ids become an
     * empty list.
     */
    constructor(bundle: Bundle) : this(
        bundle.getString(ARG_PRODUCT_TYPE)?.let { ProductType.valueOf(it) } ?: throw IllegalStateException(),
        bundle.getLongArray(ARG_INITIAL_IDS)?.toList() ?: emptyList()
    )

    val canSelectAll: Boolean = false

    val canCreateNew: Boolean = false

    override val isToolbarHidden = false

    override val isMultiSelect = false

    override val titleRes: Int = productType.select(ProductSelectRes.TITLE_A, ProductSelectRes.TITLE_B)

    private val emptyMessageRes: Int = productType.select(ProductSelectRes.EMPTY_A, ProductSelectRes.EMPTY_B)

    private val hintRes: Int = productType.select(ProductSelectRes.HINT_A, ProductSelectRes.HINT_B)

    override fun getEmptyMessageRes() = emptyMessageRes

    override fun getSearchHintRes() = hintRes

    /**
     * This is initialised after the base constructor has run, so the inherited job is already
     * available when the data source is created.
     */
    private val dataSource = SelectProductsDataSource(productType, initialIds, job)

    override val model: SelectProductsDataSource = dataSource

    companion object {
        private const val ARG_PRODUCT_TYPE = "ARG_PRODUCT_TYPE"
        private const val ARG_INITIAL_IDS = "ARG_INITIAL_IDS"
    }
}
