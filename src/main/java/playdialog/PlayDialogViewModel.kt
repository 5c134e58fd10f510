package playdialog

import androidx.lifecycle.ViewModel
import app.player.CallRecordDataSource

/**
 * Keeps the player dialog's record source (a call's record or a plain URL) across configuration
 * changes, so its requests are made once.
 */
class PlayDialogViewModel(val dataSource: CallRecordDataSource) : ViewModel()

/**
 * The name PlayDialog uses for [PlayDialogViewModel].
 */
typealias DialogViewModel = PlayDialogViewModel
