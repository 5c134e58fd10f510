/*
 * Lists the kinds of entity, printed lowercase with underscores as spaces, so PHONE_CONTACTS
 * prints "phone contacts".
 */
package app.analytics

import java.util.Locale

enum class EntityKind {
    CLIENTS,
    PHONE_CONTACTS,
    CONTACT,
    MAIL,
    DEAL,
    ORGANIZATION,
    CALL,
    INBOX_MESSENGER;

    override fun toString(): String {
        return super.toString().lowercase(Locale.getDefault()).replace("_", " ")
    }
}
