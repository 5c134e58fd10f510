/*
 * Two filter choices, any or selected, each carrying its title string resource.
 */
package app.filter3

import androidx.annotation.StringRes
import app.deals.DealStrings

enum class SelectionFilter(@param:StringRes val titleRes: Int) {

    ANY(DealStrings.FILTER_ANY),

    SELECTED(DealStrings.FILTER_SELECTED)

}
