package app.chat3

internal class ItemCounter(@JvmField val count: Int)
