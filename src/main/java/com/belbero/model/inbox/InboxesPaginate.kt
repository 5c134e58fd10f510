/*
 * Holds the next_page value of a paginated inbox response, exposed as a plain Java field.
 */
package com.belbero.model.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class InboxesPaginate(@SerialName("next_page") @JvmField val nextPage: String)
