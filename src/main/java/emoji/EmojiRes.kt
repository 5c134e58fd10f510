package emoji

import co.quateto.gap.R

/** The emoji of each picker category: one string each, the emoji separated by single spaces. */
object ListIds {
    val PEOPLE = R.string.emoji_people
    val ANIMALS = R.string.emoji_animals
    val FOOD = R.string.emoji_food
    val ACTIVITY = R.string.emoji_activity
    val TRAVEL = R.string.emoji_travel
    val OBJECTS = R.string.emoji_objects
    val SYMBOLS = R.string.emoji_symbols
    val FLAGS = R.string.emoji_flags
}

/** Drawables of the emoji picker. */
object Drawables {
    val itemBackground = R.drawable.emoji_item_background
}

/** Layouts of the emoji picker. */
object Layouts {
    val emojiScreen = R.layout.emoji_screen
}

/** View ids of the emoji picker screen. */
object ViewIds {
    val pager = R.id.pager
    val tabs = R.id.tabs
}
