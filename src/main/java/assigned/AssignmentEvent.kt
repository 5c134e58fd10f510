/*
 * Selection event saying that users were assigned to one entity, or unassigned when removed is
 * set. Local marks events posted after a server call.
 */
package assigned

import app.selection.SelectionEvent
import co.quateto.core.model.SelectableUser

class AssignmentEvent(
    val type: AssignedType,
    val id: Long,
    val users: List<SelectableUser.ExistingUser>,
    val local: Boolean = false,
    val removed: Boolean = false,
) : SelectionEvent
