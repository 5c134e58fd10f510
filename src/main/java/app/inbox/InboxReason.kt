/*
 * Defines a closed set of inbox reasons, each holding a string resource that getReason turns into
 * localized text.
 */
package app.inbox

import android.content.Context
import androidx.annotation.StringRes

sealed class InboxReason(@StringRes private val reasonRes: Int) {
    /**
     * Returns the localized reason
     *
     * @return Localized reason string
     */
    open fun getReason(context: Context): String {
        // The lookup uses the caller's Context, so the text follows that context's locale.
        return context.getString(reasonRes)
    }

    object MissingReason :
        InboxReason(R.string.missing_reason)

    object DisabledReason :
        InboxReason(R.string.disabled_reason)
}
