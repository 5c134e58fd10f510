/*
 * Holds paging bounds: an offset that defaults to zero and optional from and to limits.
 */
package app.chat.model

class PageRange(
    val offset: Int = 0,
    val from: Long? = null,
    val to: Long? = null,
)
