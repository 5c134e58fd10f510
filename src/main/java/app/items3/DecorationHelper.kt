package app.items3

/**
 * The list decoration helpers of [DecoratedItem] (its companion: createItemDecoration,
 * setDividerColor), under the name the assigned users screen uses.
 */
typealias DecorationHelper = DecoratedItem.Companion
