/*
 * Collects settings sections under an optional id. Because it is a set, adding a section twice
 * keeps one copy.
 */
package app.settings.sections

class SectionGroup(
    public val id: Int? = null
) {
    private val types: MutableSet<SettingsSection> = mutableSetOf()

    fun add(type: SettingsSection) {
        types.add(type)
    }

    fun getTypes(): Set<SettingsSection> {
        return types
    }
}
