/*
 * Wraps a single Email under a data field as a response body.
 */
package co.quateto.core.model.email

import com.belbero.model.email.Email

class EmailResponse(
    @JvmField val data: Email
)
