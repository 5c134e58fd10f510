package files

import co.quateto.gap.R

/**
 * View ids of the file attachment row.
 */
object BaseScreen {
    val title = R.id.title
    val description = R.id.description
    val icon = R.id.icon
    val progress = R.id.progress
    val cancel = R.id.cancel
    val action = R.id.action
}

/**
 * Layout of the file attachment row.
 */
object LayoutIds {
    val fileAttachment = R.layout.view_file_attachment
}

/**
 * Icons of the file attachment row's states and action button.
 */
object IconIds {
    val error = R.drawable.ic_attachment_error
    val upload = R.drawable.ic_attachment_upload
    val download = R.drawable.ic_attachment_download
    val retry = R.drawable.ic_attachment_retry
    val action = R.drawable.ic_attachment_action
}

/**
 * Texts of the file attachment row.
 */
object StringIds {
    val cancelTitle = R.string.file_attachment_cancel_title
    val cancelMessage = R.string.file_attachment_cancel_message
    val confirm = R.string.file_attachment_confirm
    val dismiss = R.string.file_attachment_dismiss
    val uploadProgress = R.string.file_upload_progress
    val uploadFailed = R.string.file_upload_failed
}
