/*
 * RequestResult with an optional title resource ID and optional message text.
 */
package app.ui3

import androidx.annotation.StringRes
import app.navigation.RequestResult

class TextResource(@StringRes val titleRes: Int = 0, val message: String? = null) : RequestResult
