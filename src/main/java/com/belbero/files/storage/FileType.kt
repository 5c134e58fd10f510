package com.belbero.files.storage

import android.os.Environment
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
    DOCUMENT(R.string.file_type_document);

    /**
     * The folder of the app's external files that holds files of this kind.
     */
    fun folder(): String = when (this) {
        IMAGE -> Environment.DIRECTORY_PICTURES
        VIDEO -> Environment.DIRECTORY_MOVIES
        AUDIO -> Environment.DIRECTORY_MUSIC
        DOCUMENT -> Environment.DIRECTORY_DOCUMENTS
    }
}
