package app.ui.avatar

import app.ui.binding.ViewBinder
import avatar.bindAvatar
import co.quateto.core.ui.view.avatar.AvatarImageView
import com.belbero.model.GlideImage
import kotlinx.coroutines.flow.Flow

/**
 * Shows each image of [images] in the avatar view.
 */
fun ViewBinder<AvatarImageView>.bindAvatar(images: Flow<GlideImage>) = bindAvatar(data = images)
