/*
 * Holds two optional URIs, read from the uri and download_uri keys.
 */
package com.belbero.player

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class RecordData(
    private val uri: String?,
    @SerialName("download_uri") private val downloadUri: String?,
) {

    fun resolveUri(): String? {
        // Prefers uri; otherwise strips a trailing ?download=1 from downloadUri, so f?download=1
        // yields f, and null when both are null.
        return uri ?: downloadUri?.removeSuffix("?download=1")
    }

    fun hasSingleUri(): Boolean {
        // True when exactly one of the two is non-null.
        return uri == null && downloadUri != null || uri != null && downloadUri == null
    }
}
