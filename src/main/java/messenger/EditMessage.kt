/*
 * Titled item holding a message id, a title flow and a fixed subtitle.
 */
package messenger

import kotlinx.coroutines.flow.Flow

data class EditMessage(
    val id: Long,
    override val title: Flow<CharSequence>,
    override val subtitle: CharSequence
) : TitledItem
