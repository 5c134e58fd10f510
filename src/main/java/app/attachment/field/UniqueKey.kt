/*
 * A TakePicture contract whose toString includes a random UUID, so each instance gives a distinct
 * string.
 */
package app.attachment.field

import androidx.activity.result.contract.ActivityResultContracts
import java.util.UUID

class UniqueKey : ActivityResultContracts.TakePicture() {
    private val uuid = UUID.randomUUID()
    override fun toString() = super.toString() + "[$uuid]"
}
