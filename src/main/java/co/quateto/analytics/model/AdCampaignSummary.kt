/*
 * Wraps the list of campaigns that adCampaigns returns.
 */
package co.quateto.analytics.model

class AdCampaignSummary(
    val efficiency: List<AdCampaign>
)
