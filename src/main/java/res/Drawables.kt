package res

import co.quateto.gap.R

/**
 * Drawable resources of the things a deal links to.
 */
object Drawables {
    val clientIcon = R.drawable.ic_linkable_client
    val organizationIcon = R.drawable.ic_linkable_organization
}
