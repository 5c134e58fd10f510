/*
 * Choice between any phone and a selected one, each with a title string resource.
 */
package app.callfilter

import app.di7.StringIds

enum class PhoneSelection(val titleRes: Int) {
    ANY(StringIds.phoneAny),
    SELECTED(StringIds.phoneSelected)
}
