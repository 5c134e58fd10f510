package app.di2

import com.belbero.model.bootstrap.IdToken

/**
 * The id of the user a session token belongs to.
 */
fun extractUserId(token: IdToken): Long = token.id
