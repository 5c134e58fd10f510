package products.select

import android.os.Bundle
import androidx.core.os.bundleOf
import app.product.results.saveProducts
import com.belbero.model.product.Product
import com.belbero.model.product.ProductType
import selection.UserSelectionRequest
import ui.select.SelectItemsBase

internal class ProductSelectFragment(
    private val productType: ProductType,
    private val initialIds: List<Long>
) : SelectItemsBase<SelectProductsDataSource, ProductListItem, Product, Long>(
    bundleOf(ARG_PRODUCT_TYPE to productType.name, ARG_INITIAL_IDS to initialIds.toLongArray())
) {

    override fun onItemsSelected(list: List<Long>) = saveProducts(UserSelectionRequest, list)

    /**
     * A missing product type throws. An unknown type name makes valueOf throw. Missing ids become
     * an empty list.
     */
    constructor(bundle: Bundle) : this(
        bundle.getString(ARG_PRODUCT_TYPE)?.let { ProductType.valueOf(it) } ?: throw IllegalStateException(),
        bundle.getLongArray(ARG_INITIAL_IDS)?.toList() ?: emptyList()
    )

    override val canSelectAll: Boolean = false

    override val canCreateNew: Boolean = false

    override val titleRes: Int = productType.select(ProductSelectRes.TITLE_A, ProductSelectRes.TITLE_B)

    override val emptyMessageRes: Int = productType.select(ProductSelectRes.EMPTY_A, ProductSelectRes.EMPTY_B)

    override val hintRes: Int = productType.select(ProductSelectRes.HINT_A, ProductSelectRes.HINT_B)

    private val dataSource = SelectProductsDataSource(productType, initialIds, parentJob())

    override fun getModel(): SelectProductsDataSource = dataSource

    companion object {
        private const val ARG_PRODUCT_TYPE = "ARG_PRODUCT_TYPE"
        private const val ARG_INITIAL_IDS = "ARG_INITIAL_IDS"
    }
}
