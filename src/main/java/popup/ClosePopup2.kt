package popup

import app.selection.UserSelectionRequest
import pipeline.Placeholder

/**
 * Ends an edit made in a popup screen: posts [Placeholder] on the request's event bus, so the
 * screen beneath (the funnel settings) reloads what the popup changed.
 */
object ClosePopup2 {
    fun run(request: UserSelectionRequest) = request.post(Placeholder)
}
