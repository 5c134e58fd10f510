/*
 * Routes each API error of a failed deal product call: an error on the item amount field goes to
 * onAmountError, and any other error goes to unknown.
 */
@file:JvmName("DealProductRequestKt")

package co.quateto.core.model.products

import co.quateto.core.model.Chat

import com.belbero.networking.LoadResult

fun LoadResult.Failure<Chat>.dealProductError(
    onAmountError: (String) -> Unit,
    unknown: (String) -> Unit
) {
    apiErrors.forEach {
        when (it.field) {
            "deal_customer_item.amount" -> onAmountError.invoke(it.message)
            else -> unknown.invoke(it.message)
        }
    }
}
