/*
 * Serializable record of a local file; localUri serializes under local_uri.
 */
package com.belbero.files.storage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class LocalFile(
    val key: String,
    @SerialName("local_uri") val localUri: String,
    val type: FileType,
    val size: Long
)
