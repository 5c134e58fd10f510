/*
 * IllegalStateException subtype with no message, which callers can catch apart from other state
 * errors.
 */
package com.belbero.repository.login.model

class TfaRequiredException : IllegalStateException()
