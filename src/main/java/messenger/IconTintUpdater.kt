/*
 * Sets the button's icon tint to the active resource when the flag is true, and to the inactive
 * one otherwise.
 */
package messenger

import com.google.android.material.button.MaterialButton

internal class IconTintUpdater(private val button: MaterialButton) {
    suspend fun applyTint(value: Boolean) {
        button.setIconTintResource(
            if (value) {
                StringIds.tint_active
            } else {
                StringIds.tint_inactive
            }
        )
    }
}
