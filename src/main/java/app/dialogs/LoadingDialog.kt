/*
 * Wraps a suspending block in a dialog with a fixed layout that the user cannot cancel. The dialog
 * is shown before the block runs and dismissed in finally, so it closes even if the block throws
 * or its coroutine is cancelled.
 */
package app.dialogs

import android.content.Context
import co.quateto.gap.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object LoadingDialog {
    suspend fun withLoading(context: Context, block: suspend () -> Unit) {
        MaterialAlertDialogBuilder(context)
            .setView(R.layout.activity_authpinbackground)
            .setCancelable(false)
            .create()
            .run {
                try { show(); block() } finally { dismiss() }
            }
    }

    suspend fun<T> withLoadingOfValue(context: Context, block: suspend () -> T): T {
        MaterialAlertDialogBuilder(context)
            .setView(R.layout.activity_authpinbackground)
            .setCancelable(false)
            .create()
            .run {
                // The block's value is computed first, then finally dismisses the dialog, so the
                // caller gets the value only after the dialog is gone.
                try { show(); return block() } finally { dismiss() }
            }
    }
}
