/*
 * The kinds of settings entries a SectionGroup can hold. Groups store them in sets, so each kind
 * appears at most once per group.
 */
package app.settings.sections

enum class SettingsSection {
    NICKNAME,
    EMAIL,
    PHONE,
    ADDONS,
    BEST_PRACTICES,
    API,
    THREADS,
    SCHOOL,
    CONTACTS,
    PRODUCTS,
    CALLS,
    EMAILS,
    FEED,
    ANALYTICS,
    COMPANY,
    SUBSCRIPTION,
    FIELDS,
    SETTINGS,
    FEEDBACK,
    WIKI,
    SUPPORT,
    TERMS,
    PRIVACY,
    ADMIN
}
