/*
 * Message given as a resource ID or as literal text; show displays it as a snackbar.
 */
package app.ui3

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import app.navigation.RequestResult
import app.ui4.showSnackbar

class ToastMessage(@StringRes val textRes: Int = 0, val text: String? = null) : RequestResult {

    /**
     * Literal text takes precedence, and textRes is looked up only when text is null.
     */
    fun resolveText(context: Context): String = text ?: context.getString(textRes)

    fun show(view: View?) {
        // Nothing is shown when the view is null.
        val context = view?.context ?: return
        view.showSnackbar(resolveText(context))
    }

}
