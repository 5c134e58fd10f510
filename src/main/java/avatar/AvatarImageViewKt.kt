/*
 * Binds a flow of Glide images to an avatar view, assigning each emitted image to the view.
 */
package avatar

import app.ui.binding.ViewBinder
import co.quateto.core.ui.view.avatar.AvatarImageView
import com.belbero.model.AbstractGlideImage
import kotlinx.coroutines.flow.Flow

fun ViewBinder<AvatarImageView>.bindAvatar(data: Flow<AbstractGlideImage>) = collectFlow(data) { view.avatar = it }
