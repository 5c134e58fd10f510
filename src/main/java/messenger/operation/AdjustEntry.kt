/*
 * One queued SpanAdjuster entry: start position, row count, flag-recompute switch.
 */
package messenger.operation

internal data class AdjustEntry(
    val position: Int,
    val count: Int,
    val adjustFlags: Boolean
)
