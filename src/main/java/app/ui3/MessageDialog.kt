/*
 * RequestResult that describes a message dialog through string resource IDs for its title, message
 * and positive button, and shows it on demand.
 */
package app.ui3

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.navigation.RequestResult

open class MessageDialog(
    @StringRes val titleRes: Int,
    @StringRes val messageRes: Int,
    @StringRes val positiveRes: Int
) : RequestResult {

    private fun dismissDialog(di: DialogInterface, i: Int) = di.dismiss()

    open fun show(context: Context) {
        // Each call builds a new dialog, and its positive button only dismisses it.
        MaterialAlertDialogBuilder(context).setTitle(titleRes).setMessage(messageRes).setPositiveButton(positiveRes) { di, i -> dismissDialog(di, i) }.show()
    }

}
