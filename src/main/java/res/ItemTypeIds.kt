package res

import co.quateto.gap.R

/**
 * Item view types of the list items that hold no layout-derived type.
 */
object ItemTypeIds {
    val DATE_HEADER_TYPE = R.id.dateHeaderType
    val PHONE_ITEM_TYPE = R.id.phoneItemType
    val VIEW_ITEM_TYPE = R.id.viewItemType
}
