package app.items

/**
 * The "add members" row at the top of a chat's member list.
 */
typealias AddMembersItem = app.deals.list.ActionButtonItem
