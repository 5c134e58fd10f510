package app.createchannel

import co.quateto.gap.R

/**
 * Texts of the channel creation screen.
 */
object AppHelper {
    /** A failure that names no field of the form. */
    val errorCommon: Int get() = R.string.create_channel_error
}
