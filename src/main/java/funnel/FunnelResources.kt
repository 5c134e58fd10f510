package funnel

/**
 * View ids of the funnel screens.
 */
object FunnelIds {
    val toolbar = R.id.toolbar
    val stagesList = R.id.stagesList
    val progress = R.id.progress
    val addStageButton = R.id.addStageButton
    val recycler = R.id.recycler
}

/**
 * Layouts of the funnel screens.
 */
object FunnelLayout {
    val screenDortaNex = R.layout.screen_funnel_stages
    val main = R.layout.screen_funnel_fields
}
