package app.resources

import co.quateto.gap.R

/** Layouts of the contacts screens. */
object Layouts {
    val organizations = R.layout.organizations_screen
}

/** View ids of the contacts screens. */
object ViewIds {
    val list = R.id.organizations_list
    val contactsFloatingHelp = R.id.organizations_floating_help
    val empty = R.id.organizations_empty
    val progress = R.id.organizations_loading
    val refresh = R.id.organizations_refresh
}

/** Colours of the contacts screens. */
object Colors {
    val divider = R.color.divider
}

/** Icons of the empty views. */
object EmptyIcons {
    val process = R.drawable.ic_empty
}

/** Texts of the empty views. */
object EmptyTexts {
    val emptyOrganizationsAddTitle = R.string.empty_organizations_title
    val emptyOrganizationsAddMessage = R.string.empty_organizations_message
}
