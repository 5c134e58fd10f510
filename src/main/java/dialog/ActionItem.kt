/*
 * Describes one action sheet row: an icon, a title as a resource or text, a placement gravity and
 * the result a click delivers.
 */
package dialog

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.navigation.RequestResult

class ActionItem(
    @DrawableRes val iconRes:Int,
    @StringRes val titleRes: Int = 0,
    val title: String = "",
    val gravity: Gravity = Gravity.TOP,
    val action: RequestResult
)
