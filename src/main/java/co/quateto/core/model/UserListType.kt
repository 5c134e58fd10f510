/*
 * Chooses whose users a list shows and whether it includes the current user.
 */
package co.quateto.core.model

sealed class UserListType(val includeSelf: Boolean) {
    class Employees(includeSelf: Boolean) : UserListType(includeSelf)
    class Friends(includeSelf: Boolean) : UserListType(includeSelf)
    /**
     * Chat member lists always pass true for includeSelf.
     */
    class ChatMembers(val chatId: Long) : UserListType(true)
}
