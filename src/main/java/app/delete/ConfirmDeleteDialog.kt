@file:JvmName("ConfirmDeleteDialog")

package app.delete

import android.content.Context
import app.products.ProductStrings
import com.belbero.model.product.ProductType
import qe.b_2

/**
 * onDelete runs only from the callback attached with ProductStrings.delete. The cancel callback
 * ignores its arguments and does nothing.
 */
fun show(
    context: Context,
    type: ProductType,
    onDelete: () -> Unit,
) {
    val title = type.select(
        ProductStrings.deleteTitleFirst,
        ProductStrings.deleteTitleSecond,
    )

    val message = type.select(
        ProductStrings.deleteMessageFirst,
        ProductStrings.deleteMessageSecond,
    )

    b_2(context)
        .M(title)
        .E(message)
        .J(
            ProductStrings.delete
        ) { _, _ ->

            onDelete()
        }
        .G(
            ProductStrings.cancel
        ) { _, _ ->

            // Do nothing
        }
        .u()
}
