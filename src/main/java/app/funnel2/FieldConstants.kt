package app.funnel2

import co.quateto.gap.R

/**
 * Settings of the funnel screen's fields.
 */
object FieldConstants {
    /** A funnel name must not be blank. */
    val validator: (String) -> Boolean = { it.isNotBlank() }
    const val stageVisibleCount = 5
    const val additionalVisibleCount = 5
    val stageIcon = R.drawable.ic_feed_funnel
    val additionalIcon = R.drawable.ic_field
}

/**
 * Colours of the funnel screen.
 */
object ColorIds {
    val chip_text = R.color.funnel_chip_text
    val item_shadow = R.color.funnel_item_shadow
}
