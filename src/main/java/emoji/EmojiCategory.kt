/*
 * Lists the picker's tabs in display order, each with a title and an emoji list resource.
 */
package emoji

enum class EmojiCategory(val title: String, val listRes: Int) {
  /**
   * HISTORY's -1 is never used as a resource, because the pager fills this tab from stored
   * history.
   */
  HISTORY("🕖", -1),
  PEOPLE("😃", ListIds.PEOPLE),
  ANIMALS("🐻", ListIds.ANIMALS),
  FOOD("🍔", ListIds.FOOD),
  ACTIVITY("🏀", ListIds.ACTIVITY),
  TRAVEL("🚘", ListIds.TRAVEL),
  OBJECTS("💡", ListIds.OBJECTS),
  SYMBOLS("💖", ListIds.SYMBOLS),
  FLAGS("🏳", ListIds.FLAGS);

  companion object {
    fun getCategories(withHistory: Boolean): List<EmojiCategory> {
      return values().toList()
          .let { if (!withHistory) it - HISTORY else it }
    }
  }
}
