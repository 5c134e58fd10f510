/*
 * A fixed set of funnel templates, each pairing a title Int from StringIds with a stages Int from
 * FunnelStageCounts.
 */
package co.quateto.core.model.crm

import res.FunnelStageCounts
import app.res.StringIds

enum class FunnelTemplate(val title : Int, val stages : Int) {
    SALES(StringIds.SALES_TITLE, FunnelStageCounts.SALES_STAGES),
    HIRING(StringIds.HIRING_TITLE, FunnelStageCounts.HIRING_STAGES),
    PROJECTS(StringIds.PROJECTS_TITLE, FunnelStageCounts.PROJECTS_STAGES),
    LEADS(StringIds.LEADS_TITLE, FunnelStageCounts.LEADS_STAGES);
}
