/*
 * Holds one campaign row from the ad campaign analytics response.
 */
package co.quateto.analytics.model

class AdCampaign(
    val id: Long,
    val name: String,
    val uniqCallsCount: Int,
    val costUniqCalls: Double,
    val currency: String,
    val alreadyFinished: Boolean
)
