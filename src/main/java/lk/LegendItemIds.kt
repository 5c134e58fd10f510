/*
 * Collects resource ids for the analytics legend row and for EmptyView's custom attributes and
 * styles under named constants.
 */
package lk

import co.quateto.gap.R

/**
 * View ids of one legend row.
 */
object LegendItemIds {
    val TITLE = R.id.legend_title
    val DESCRIPTION = R.id.legend_description
    val ICON = R.id.legend_icon
}

/**
 * Layout of one legend row.
 */
object LegendItemLayout {
    val ITEM = R.layout.item_analytics_legend
}

/**
 * Attributes of [com.belbero.ui.views.EmptyView].
 */
object EmptyViewStyleable {
    /**
     * The attribute array for reading styled attributes; the index constants below are positions
     * in it, so all must come from the same R class.
     */
    val STYLEABLE: IntArray = R.styleable.EmptyView
    val TITLE = R.styleable.EmptyView_emptyTitle
    val MESSAGE = R.styleable.EmptyView_emptyMessage
    val ICON = R.styleable.EmptyView_emptyIcon
    val ICON_TINT = R.styleable.EmptyView_emptyIconTint
    val TITLE_APPEARANCE = R.styleable.EmptyView_emptyTitleAppearance
    val TITLE_COLOR = R.styleable.EmptyView_emptyTitleColor
    val MESSAGE_APPEARANCE = R.styleable.EmptyView_emptyMessageAppearance
    val MESSAGE_COLOR = R.styleable.EmptyView_emptyMessageColor
}

/**
 * Styles and attributes of [com.belbero.ui.views.EmptyView].
 */
object StyleRes {
    val EMPTY_VIEW_STYLE = R.attr.emptyViewStyle
    val BUTTON_STYLE = R.attr.materialButtonOutlinedStyle
    /**
     * A framework attribute, taken from android.R rather than the app's R.
     */
    val TEXT_LINE_HEIGHT = android.R.attr.lineHeight
}
