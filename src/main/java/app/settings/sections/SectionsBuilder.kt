/*
 * Holds the groups made by addGroup, each configured by its block before being stored.
 * SectionGroup has no equals override, so no two groups are merged.
 */
package app.settings.sections

class SectionsBuilder {
    private val groups: MutableSet<SectionGroup> = mutableSetOf()

    fun addGroup(
        id: Int? = null,
        block: SectionGroup.() -> Unit
    ) {
        val group = SectionGroup(id).apply(block)
        groups.add(group)
    }

    fun getGroups(): Set<SectionGroup> {
        return groups
    }
}
