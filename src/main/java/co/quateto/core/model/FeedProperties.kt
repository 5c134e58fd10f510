/*
 * Optional call details for a feed entry; by default there is no call, no recording and no number.
 */
package co.quateto.core.model

class FeedProperties(
    val callId: Long? = null,
    val callRecorded: Boolean = false,
    val phoneNumber: String? = null,
)
