/*
 * Lists the kinds of shared items, serialized as "files" and "links".
 */
package app.chat2

import kotlinx.serialization.SerialName

enum class SharedItemType {
    @SerialName("files") FILES,
    @SerialName("links") LINKS
}
