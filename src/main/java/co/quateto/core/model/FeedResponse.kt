/*
 * Wraps feed entries whose subjects may differ in type, hence Feed<*>.
 */
package co.quateto.core.model

class FeedResponse(
    @JvmField
    val data: List<Feed<*>>,
)
