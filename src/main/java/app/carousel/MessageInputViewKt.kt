/*
 * Extension functions tie a MessageInputView to flows and callbacks through a coroutine binder.
 * Each one collects its flows into the view's text, hint, icon tint or visibility, and registers
 * click listeners. Taps on the attach and custom buttons launch their suspend handlers in
 * binderScope, while the send button calls its handler directly. setMetaListener needs only a
 * plain ViewBinder.
 */
package app.carousel

import android.view.View
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.ViewBinder
import app.ui.binding.text
import chat.component.MetaText
import co.quateto.messenger.view.MessageInputView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import messenger.StringIds

fun CoroutineViewBinder<MessageInputView>.bindAdditionalText(text: Flow<String?>) {
   collectFlow(text) { additionalText ->
      view.additionalTextView.visibility = if (!additionalText.isNullOrBlank()) 0 else 8
      view.additionalTextView.text = additionalText
   }
}

fun CoroutineViewBinder<MessageInputView>.bindAttachButton(visibility: Flow<Boolean>, onClick: suspend () -> Unit) {
   collectFlow(visibility) { isVisible ->
      view.attachButton.visibility = if (isVisible) 0 else 8
   }

   view.attachButton.setOnClickListener {
      // Each tap starts its own coroutine, so a second tap does not wait for an earlier onClick
      // that is still suspended.
      binderScope.launch {
         onClick()
      }
   }
}

fun CoroutineViewBinder<MessageInputView>.bindCustomButton(
   id: Int,
   visibility: Flow<Boolean>,
   additionalBinds: (MaterialButton) -> Unit = NoOpButtonAction,
   onClick: suspend () -> Unit
) {
   val button = view.addIconButton(id)

   collectFlow(visibility) { isVisible ->
      button.visibility = if (isVisible) 0 else 8
   }

   button.setOnClickListener {
      binderScope.launch {
         onClick()
      }
   }

   // This runs last, after visibility and the click listener are set, so a click listener set here
   // replaces the one above.
   additionalBinds(button)
}

fun CoroutineViewBinder<MessageInputView>.addCustomView(customView: View) {
   view.addToButtonsLayout(customView)
}

fun CoroutineViewBinder<MessageInputView>.bindMessage(
   text: MutableStateFlow<String?>,
   hint: Flow<String?>,
   isVisible: Flow<Boolean>
) {
   text(view.messageInput, text, true)

   collectFlow(hint) { hintValue ->
      view.messageInput.hint = hintValue
   }

   collectFlow(isVisible) { isVisibleValue ->
      view.messageInput.visibility = if (isVisibleValue) 0 else 8
   }
}

fun ViewBinder<MessageInputView>.setMetaListener(action: (MetaText?) -> Unit) {
   view.messageInput.onMeta = action
}

fun CoroutineViewBinder<MessageInputView>.bindSendButton(
   isLightning: Flow<Boolean>,
   hasAttaches: Flow<Boolean>,
   onClick: () -> Unit
) {
   // The send button is shown while the input is not empty or there are attachments.
   collectFlow(
      combine(view.observeEmptyState(), hasAttaches) { isEmpty, attaches -> !isEmpty || attaches }
   ) { isVisible ->
      view.sendButton.visibility = if (isVisible) 0 else 8
   }

   collectFlow(isLightning) { isLightningValue ->
      view.sendButton.setIconTintResource(
         if (isLightningValue) StringIds.lightningTint else StringIds.defaultTint
      )
   }

   // Unlike the attach and custom buttons, this handler runs directly inside the click callback
   // rather than in a coroutine.
   view.sendButton.setOnClickListener {
      onClick()
   }
}
