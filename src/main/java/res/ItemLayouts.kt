package res

import co.quateto.gap.R

/**
 * Layouts of the feed list items that name their layout through this holder.
 */
object ItemLayouts {
    val PHONE_LAYOUT = R.layout.item_phone
}
