/*
 * Groups a User with a list of Reaction entries.
 */
package com.belbero.model.message

import com.belbero.model.user.User

class UserReaction(@JvmField val user: User, @JvmField val reactions: List<Reaction>)
