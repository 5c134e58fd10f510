/*
 * Models the entries a user picker can offer: an existing user, a tag that groups users, or a new
 * user known only by email. Each variant supplies an id, a display name and a case-insensitive
 * query match, where a null query matches every entry. Hash codes put a kind prefix before the id,
 * so entries of different kinds with the same id text still hash differently.
 */
package co.quateto.core.model

import com.belbero.model.GlideImage
import com.belbero.model.tag.Tag
import com.belbero.model.user.User

sealed class SelectableUser {

	abstract val id: String

	open fun image(): GlideImage? = null

	abstract fun displayName(): String

	abstract fun matchesQuery(query: String?): Boolean

	class ExistingUser(val user: User) : SelectableUser() {

		override val id: String get() = user.id.toString()

		override fun image(): GlideImage? {
			return user.glideImage()
		}

		override fun displayName(): String {
			return user.displayName()
		}

		override fun matchesQuery(query: String?): Boolean {
			// Matches on the email, treated as empty when missing, or on the user's displayName
			// property.
			return query == null || user.email.orEmpty().contains(query, ignoreCase = true) ||
					user.displayName.contains(query, ignoreCase = true)
		}

		override fun hashCode(): Int {
			return "user:${user.id}".hashCode()
		}

		override fun equals(other: Any?): Boolean {
			return other === this || other is ExistingUser && user == other.user
		}
	}

	class UserTagGroup(val tag: Tag) : SelectableUser() {

		override val id: String get() = tag.id.toString()

		override fun displayName(): String {
			return tag.name
		}

		override fun matchesQuery(query: String?): Boolean {
			return query == null || tag.name.contains(query, ignoreCase = true)
		}

		override fun hashCode(): Int {
			return "tag:${tag.id}".hashCode()
		}

		override fun equals(other: Any?): Boolean {
			return other === this || other is UserTagGroup && tag == other.tag
		}
	}

	class NewUser(val email: String) : SelectableUser() {

		/**
		 * The email itself serves as the id, so two new users with the same email are equal.
		 */
		override val id: String get() = email

		override fun displayName(): String {
			return email
		}

		override fun matchesQuery(query: String?): Boolean {
			return query == null || email.contains(query, ignoreCase = true)
		}

		override fun hashCode(): Int {
			return "new:$email".hashCode()
		}

		override fun equals(other: Any?): Boolean {
			return other === this || other is NewUser && email == other.email
		}
	}
}
