/*
 * Resource ids of the profile screens, kept as plain Int vals grouped by resource kind: drawables
 * and strings for the menu rows, then view ids and a layout for the status picker. Nothing is
 * computed here; each val holds the R constant it is assigned and is read when its object is first
 * touched.
 */
package app.di.user

/**
 * Icons of the profile menu rows.
 */
object IconIds {
    /**
     * Icon and title names line up for most rows but not all: only StringIds has calls, companyCrm
     * and emails, while only IconIds has email, nickname and phone, so pairing an icon with a
     * title by the same name fails for those rows.
     */
    val addons = R.drawable.ic_profile_section_addons
    val admin = R.drawable.ic_profile_section_admin
    val analytics = R.drawable.ic_profile_section_analytics
    val api = R.drawable.ic_profile_section_api
    val bestPractices = R.drawable.ic_profile_section_best_practices
    val company = R.drawable.ic_profile_section_company
    val contacts = R.drawable.ic_profile_section_contacts
    val email = R.drawable.ic_profile_section_email
    val feed = R.drawable.ic_profile_section_feed
    val feedback = R.drawable.ic_profile_section_feedback
    val fields = R.drawable.ic_profile_section_fields
    val nickname = R.drawable.ic_profile_section_nickname
    val phone = R.drawable.ic_profile_section_phone
    val privacy = R.drawable.ic_profile_section_privacy
    val products = R.drawable.ic_profile_section_products
    val school = R.drawable.ic_profile_section_school
    val settings = R.drawable.ic_profile_section_settings
    val subscription = R.drawable.ic_profile_section_subscription
    val support = R.drawable.ic_profile_section_support
    val terms = R.drawable.ic_profile_section_terms
    val threads = R.drawable.ic_profile_section_threads
    val wiki = R.drawable.ic_profile_section_wiki
}

/**
 * Titles of the profile menu rows.
 */
object StringIds {
    /**
     * Kept in alphabetical order like IconIds, which makes a row that lacks its icon or title easy
     * to spot when adding one.
     */
    val addons = R.string.profile_section_addons
    val admin = R.string.profile_section_admin
    val analytics = R.string.profile_section_analytics
    val api = R.string.profile_section_api
    val bestPractices = R.string.profile_section_best_practices
    val calls = R.string.profile_section_calls
    val company = R.string.profile_section_company
    val companyCrm = R.string.profile_section_company_crm
    val contacts = R.string.profile_section_contacts
    val emails = R.string.profile_section_emails
    val feed = R.string.profile_section_feed
    val feedback = R.string.profile_section_feedback
    val fields = R.string.profile_section_fields
    val privacy = R.string.profile_section_privacy
    val products = R.string.profile_section_products
    val school = R.string.profile_section_school
    val settings = R.string.profile_section_settings
    val subscription = R.string.profile_section_subscription
    val support = R.string.profile_section_support
    val terms = R.string.profile_section_terms
    val threads = R.string.profile_section_threads
    val wiki = R.string.profile_section_wiki
}

/**
 * View ids of the status picker.
 */
object ProfileIds {
    val statuses_list = R.id.statuses_list
    val statuses_progress = R.id.statuses_progress
}

/**
 * Layouts of the profile screens.
 */
object ProfileLayouts {
    /**
     * The status picker's layout; the ids in ProfileIds name views looked up in it.
     */
    val screen_statuses = R.layout.screen_statuses
}
