package messenger

import co.quateto.gap.R

/**
 * Text styles of the chat's rows and sheets.
 */
object StyleRes {
    val eventTitle = R.style.EventTitle
    val moreReactionsText = R.style.MoreReactionsText
}

typealias StyleIds = StyleRes
