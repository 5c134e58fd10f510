/*
 * Shows a Material confirmation dialog whose title and message are picked by type.select from two
 * string variants each. onDelete runs only when the positive button is tapped; the negative button
 * only dismisses the dialog.
 */
package app.delete

import android.content.Context
import app.products.ProductStrings
import com.belbero.model.product.ProductType
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object ConfirmDeleteDialog {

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

        // The builder chain ends with show, so the dialog is displayed as soon as this method is
        // called.
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(
                ProductStrings.delete
            ) { _, _ ->

                onDelete()
            }
            .setNegativeButton(
                ProductStrings.cancel
            ) { _, _ ->

                // Do nothing
            }
            .show()
    }
}
