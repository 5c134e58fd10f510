/*
 * Wraps either a user or a tag as one selectable item, with equality and hashing based only on the
 * wrapped id within each subtype.
 */
package com.belbero.model.user.select

import com.belbero.model.tag.Tag

public sealed interface SelectableUser {

    public fun id(): Long
    public fun distinctId(): String

    public class User(public val user: com.belbero.model.user.User) : SelectableUser {
        override fun id(): Long = user.id

        /**
         * The prefixes differ per subtype, so user 5 gives "user5" while tag 5 gives "tag5",
         * keeping the keys apart.
         */
        override fun distinctId(): String = "user${id()}"

        override fun equals(other: Any?): Boolean {
            // A Group never equals a User with the same id, because the type check fails first.
            return other === this || other is User && other.user.id == user.id
        }

        override fun hashCode(): Int {
            return user.id.hashCode()
        }
    }

    public class Group(public val tag: Tag) : SelectableUser {
        override fun id(): Long = tag.id

        override fun distinctId(): String = "tag${id()}"

        override fun equals(other: Any?): Boolean {
            return other === this || other is Group && other.tag.id == tag.id
        }

        override fun hashCode(): Int {
            return tag.id.hashCode()
        }
    }

}
