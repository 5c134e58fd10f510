package app.files

import co.quateto.gap.R

/**
 * Texts of the file pickers and the files screen.
 */
object StringIds {
    val filesTitle = R.string.files_title
    val totalFileSize = R.string.total_file_size
    val camera = R.string.source_camera
    val gallery = R.string.source_gallery
    val file = R.string.source_file
    val selectSourceTitle = R.string.select_source_title
}
