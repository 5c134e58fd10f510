/*
 * Identifies the property a tag belongs to: one of the two built-in tag fields as a singleton, or
 * any other property by its numeric id. toString and fromString round-trip, for example Custom(42)
 * and "42", and Custom gets value equality so it works as a map key.
 */
package com.belbero.model.tag

import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType

sealed class TagPropertyId {

    object ListTags : TagPropertyId()

    object GroupTags : TagPropertyId()

    class Custom(
        val id: Long
    ) : TagPropertyId()

    companion object {
        fun fromProperty(
            property: Property
        ) = when (property.field) {
            PropertyType.LIST_TAGS -> ListTags
            PropertyType.GROUP_TAGS -> GroupTags
            else -> Custom(id = property.id)
        }

        /**
         * A null, or any string other than the two names or a number, makes toLong throw
         * NumberFormatException.
         */
        fun fromString(id: String?) = when (id) {
            "list_tags" -> ListTags
            "group_tags" -> GroupTags
            else -> Custom(id = id.orEmpty().toLong())
        }
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            other !is TagPropertyId -> false
            this is ListTags && other is ListTags -> true
            this is GroupTags && other is GroupTags -> true
            this is Custom && other is Custom -> id == other.id
            else -> false
        }
    }

    /**
     * Custom hashes its id to match equals, and the singletons keep their identity hash.
     */
    override fun hashCode(): Int {
        return when (this) {
            is Custom -> id.hashCode()
            else -> super.hashCode()
        }
    }

    override fun toString(): String {
        return when (this) {
            is ListTags -> "list_tags"
            is GroupTags -> "group_tags"
            is Custom -> id.toString()
        }
    }

}
