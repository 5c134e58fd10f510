package app.funnel2

import co.quateto.gap.R

/**
 * Titles of the funnel templates (pipeline.PipelineType).
 */
object PipelineTitles {
    val sales = R.string.funnel_template_sales
    val hiring = R.string.funnel_template_hiring
    val projects = R.string.funnel_template_projects
    val leads = R.string.funnel_template_leads
}

/**
 * Stage name arrays of the funnel templates (pipeline.PipelineType).
 */
object PipelineStages {
    val sales = R.array.funnel_template_sales_stages
    val hiring = R.array.funnel_template_hiring_stages
    val projects = R.array.funnel_template_projects_stages
    val leads = R.array.funnel_template_leads_stages
}
