package app.di7

import co.quateto.gap.R

/**
 * Layouts of the rows in the calls list.
 */
object AppHelper {
    val itemCall = R.layout.item_call
}
