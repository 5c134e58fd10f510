package app.resources

import co.quateto.gap.R

/**
 * Messages of a screen whose data is loading or failed to load.
 */
object AppHelper {
    val loadingMessageRes = R.string.loading
    val errorMessageRes = R.string.error_dialog_message
}
