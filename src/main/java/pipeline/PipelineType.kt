/*
 * Pairs each pipeline kind with a string resource for its title and an array resource listing its
 * stage names.
 */
package pipeline

import androidx.annotation.ArrayRes
import androidx.annotation.StringRes
import app.funnel2.PipelineStages
import app.funnel2.PipelineTitles

enum class PipelineType(
    @StringRes
    val title: Int,

    @ArrayRes
    val stages: Int,
) {
    SALES(
        title = PipelineTitles.sales,
        stages = PipelineStages.sales,
    ),

    HIRING(
        title = PipelineTitles.hiring,
        stages = PipelineStages.hiring,
    ),

    PROJECTS(
        title = PipelineTitles.projects,
        stages = PipelineStages.projects,
    ),

    LEADS(
        title = PipelineTitles.leads,
        stages = PipelineStages.leads,
    )
}
