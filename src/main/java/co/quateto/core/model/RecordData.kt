/*
 * Picks a playable URL from a record's two URIs and flags records where exactly one of them is
 * set.
 */
package co.quateto.core.model

data class RecordData(
	val uri: String?,
	val downloadUri: String?,
) {

	val url: String?
		get() {
			val uri = this.uri
			return if (uri != null) {
				return uri
			} else {
				downloadUri?.removeSuffix("?download=1")
			}
		}

	fun hasFaultyUrl(): Boolean {
		return uri == null && downloadUri != null || uri != null && downloadUri == null
	}
}
