/*
 * Feed entry with a covariant generic subject, so any Feed<T> fits Feed<*>, plus kind, counts,
 * author and optional call properties.
 */
package co.quateto.core.model

import com.belbero.model.user.User
import org.joda.time.DateTime

class Feed<out T>(
    val id: Long,
    val body: String,
    val sourceName: String?,
    val kind: FeedKind,
    val createdAt: DateTime,
    val filesCount: Int,
    val imagesCount: Int,
    val user: User,
    val properties: FeedProperties? = null,
    val subject: T,
)
