/*
 * Builds a sheet row binder. The returned function inflates a sheet_action view into the host and
 * rebinds its icon, title and click target each time the link flow emits, for as long as the scope
 * is active.
 */
package app.inbox.view

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.coroutines.collectIn
import app.inbox.R
import events.ExternalLink
import app.navigation.Deeplink
import app.parcel.ImageUriHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal fun sheetActionFactory(
  placeholder: Int,
  linkSource: Flow<ExternalLink>,
) = fun(hostViewGroup: ViewGroup, scope: CoroutineScope, deeplinkHandler: (Deeplink) -> Unit) {
  val view = LayoutInflater.from(hostViewGroup.context).inflate(R.layout.sheet_action, hostViewGroup, false)
  val iconView = view.findViewById<ImageView>(R.id.icon)
  val titleView = view.findViewById<TextView>(R.id.title)

  // Every emission rebinds the same view, so the latest link's title and URI win, and the click
  // listener is replaced rather than added.
  linkSource.collectIn(scope) { sheetActionWithUri ->
    val (sheetAction, uri) = sheetActionWithUri
    iconView.setImageResource(placeholder)
    titleView.background = null
    titleView.text = sheetAction
    view.setOnClickListener { openLink(deeplinkHandler, uri, it) }
  }

  // The row is attached without waiting for the first link, so it stays unbound until the flow
  // emits.
  hostViewGroup.addView(view)
}

/**
 * Wraps the URI in an ImageUriHolder deeplink and passes it to the handler.
 */
private fun openLink(deeplinkHandler: (Deeplink) -> Unit, uri: Uri, view: View) =
  deeplinkHandler.invoke(ImageUriHolder(uri))
