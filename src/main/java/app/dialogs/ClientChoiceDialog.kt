/*
 * Shows a Material dialog that lists client types from a string array and runs one of two
 * callbacks for the row the user taps. Index 0 calls newClient and index 1 calls importClient. Any
 * other index runs neither, and the dialog is dismissed in every case.
 */
package app.dialogs

import android.content.Context
import android.content.DialogInterface
import co.quateto.gap.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object ClientChoiceDialog {
    fun show(context: Context, newClient: () -> Unit, importClient: () -> Unit) {
        MaterialAlertDialogBuilder(
            context,
            R.style.MyDialogButton
        )
            .setTitle(R.string.client)
            .setItems(R.array.type_of_client) { di, i -> onChoiceClicked(newClient, importClient, di, i) }
            .show()
    }

    private fun onChoiceClicked(newClient: () -> Unit, importClient: () -> Unit, di: DialogInterface, i: Int) {
        when (i) {
            0 -> newClient()
            1 -> importClient()
        }
        di.dismiss()
    }
}
