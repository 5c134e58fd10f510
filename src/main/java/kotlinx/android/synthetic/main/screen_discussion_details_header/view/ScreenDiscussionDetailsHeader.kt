package kotlinx.android.synthetic.main.screen_discussion_details_header.view

import android.view.View
import co.quateto.core.ui.view.avatar.AvatarImageView
import co.quateto.core.ui.view.input.InputFieldView
import co.quateto.gap.R

// The view accessors that the Kotlin Android Extensions plugin generated for layout
// screen_discussion_details_header (the plugin is gone since Kotlin 1.8), read on an inflated
// header view.

val View.avatarView: AvatarImageView get() = findViewById(R.id.avatarView)
val View.button: View get() = findViewById(R.id.button)
val View.inputView: InputFieldView get() = findViewById(R.id.inputView)
