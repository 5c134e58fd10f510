package com.belbero.repository.login

import co.quateto.gap.R

/**
 * Resources of the sign-in requests.
 */
object LoginIds {
    /** The server address that the sign-in paths are appended to. */
    val baseUrl = R.string.base_url
}
