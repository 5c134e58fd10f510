/*
 * Holds a deal's products plus metadata whose total_sum key maps to totalSum.
 */
package co.quateto.core.model.products

import com.belbero.model.product.DealProduct

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class DealProductsResponse(
    val data: List<DealProduct>,
    val meta: Meta
) {
    @Serializable
    class Meta(
        @SerialName("total_sum") val totalSum: Double
    )
}
