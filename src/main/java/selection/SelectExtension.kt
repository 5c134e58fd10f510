package selection

/**
 * Selection of the items of a FastAdapter (on click or long click, single or multiple, with a
 * selection listener): FastAdapter's select extension.
 */
typealias SelectExtension<Item> = com.mikepenz.fastadapter.select.SelectExtension<Item>
