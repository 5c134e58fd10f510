/*
 * Lists the mail ownership choices, each tied to a display string resource.
 */
package co.quateto.core.model.email

import androidx.annotation.StringRes

import app.res.StringIds

import java.util.Locale

enum class MailOwnership(
    @StringRes val text: Int
) {
    ALL(StringIds.mailOwnershipAll),
    MY(StringIds.mailOwnershipMy);

    /**
     * ALL yields null, so no value is given; MY yields its lowercased name, "my".
     */
    fun toStringParameter() = when (this) {
        ALL -> null
        else -> name.lowercase(Locale.getDefault())
    }
}
