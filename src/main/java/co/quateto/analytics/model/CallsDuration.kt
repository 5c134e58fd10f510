/*
 * Holds duration buckets, where a null from or to marks an open side.
 */
package co.quateto.analytics.model

class CallsDuration(
    val totalCalls: Int,
    val averageDuration: Float,
    val data: List<Data>
) {
    class Data(
        val from: Int?,
        val to: Int?,
        val amount: Int
    )
}
