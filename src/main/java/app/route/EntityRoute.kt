/*
 * Builds a route string from a fixed segment, a numeric id and a token, with one factory for each
 * of the two segments.
 */
package app.route

class EntityRoute(private val path: String, val id: Long, private val token: String) {
    companion object {
        fun forActivity(id: Long, token: String) = EntityRoute("activity", id, token)

        fun forChat(id: Long, token: String) = EntityRoute("chat", id, token)
    }

    /**
     * For example, forChat(5, "abc") gives "/chat/5abc", because the token follows the id with no
     * separator.
     */
    fun buildPath() = "/${path}/$id$token"
}
