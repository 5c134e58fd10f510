/*
 * Updates a button's icon and tint for the current snippet. A null snippet shows the
 * message-outline icon tinted primary.
 */
package app.client.activity

import app.design.R
import com.google.android.material.button.MaterialButton

internal class UpdateButtonIconAction(
    private val button: MaterialButton,
) : suspend (String?) -> Unit {

    override suspend fun invoke(snippet: String?) {
        // Any non-null snippet switches to the send icon, and the tint below changes to
        // fg1_inverse under the same null check.
        button.setIconResource(
            if (snippet == null) {
                R.drawable.ic_message_outline_24
            } else {
                R.drawable.ic_send_24
            },
        )
        button.setIconTintResource(
            if (snippet == null) {
                R.color.primary
            } else {
                R.color.fg1_inverse
            },
        )
    }
}
