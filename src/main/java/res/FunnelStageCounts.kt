package res

import co.quateto.gap.R

/**
 * String-array resources with the stage names that each funnel template starts with.
 */
object FunnelStageCounts {
    val SALES_STAGES = R.array.funnel_template_sales_stages
    val HIRING_STAGES = R.array.funnel_template_hiring_stages
    val PROJECTS_STAGES = R.array.funnel_template_projects_stages
    val LEADS_STAGES = R.array.funnel_template_leads_stages
}
