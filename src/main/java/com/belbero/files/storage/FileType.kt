package com.belbero.files.storage

import co.quateto.gap.R
import kotlinx.serialization.Serializable

/**
 * The kind of a locally stored file, told by its MIME type; [textRes] names the kind on screen.
 */
@Serializable
enum class FileType(val textRes: Int) {
    IMAGE(R.string.file_type_image),
    VIDEO(R.string.file_type_video),
    AUDIO(R.string.file_type_audio),
    DOCUMENT(R.string.file_type_document),
}
