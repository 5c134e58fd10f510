package app.adapter2

/**
 * Moves an item one step at a time from one position to another (onMove): FastAdapter's drag and drop util.
 */
typealias ItemMoveNotifier = com.mikepenz.fastadapter.utils.DragDropUtil
