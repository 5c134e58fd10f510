/*
 * Lists the list types, printed in lowercase, so CLIENT prints "client".
 */
package app.analytics

import java.util.Locale

enum class ListType {
    ORGANIZATIONS,
    CLIENT,
    DEAL;

    override fun toString(): String {
        return super.toString().lowercase(Locale.getDefault())
    }
}
