package chat.component

import com.belbero.networking.LoadResult

/**
 * Users come first, then groups. Distinct keeps each id's first occurrence, so order is preserved.
 */
internal class AddResponsibleTask(
    private val component: CommonChatComponent,
    private val users: List<Long>,
    private val groups: List<Long>,
) {
    // Users and groups are sent together as one list without duplicates
    suspend fun run(): LoadResult<Unit> = component.chatRepository.addResponsible(
        id = component.chatId,
        request = (users + groups).distinct()
    )
}
