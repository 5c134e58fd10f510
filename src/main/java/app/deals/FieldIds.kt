package app.deals

import co.quateto.gap.R

/** Icons of the deal form's fixed fields (name, note, cost, funnel, stage). */
object FieldIds {
    val name = R.drawable.ic_name
    val additional = R.drawable.ic_field
    val cost = R.drawable.ic_product_field
    val funnel = R.drawable.ic_feed_funnel
    val stage = R.drawable.ic_chat_action_next_stage
}
