package app.di7

import co.quateto.gap.R

/**
 * Colours of the call rows: a missed incoming call, plain text and the accent of the thread label.
 */
object ColorIds {
    val missed = R.color.red
    val textDefault = R.color.text_default
    val accent = R.color.accentColor
}
