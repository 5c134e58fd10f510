/*
 * Builds one RecyclerView grid page per category for a ViewPager, and includes the history tab
 * only when history is non-empty. Grid adapters are created lazily and cached per category, so a
 * page rebuilt after destroyItem reuses its adapter.
 */
package emoji

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

class EmojiPagerAdapter(
  private val history: List<String>,
  private val itemWidth: Int,
  private val onClick: (String) -> Unit
) : PagerAdapter() {
  private val categories = EmojiCategory.getCategories(history.isNotEmpty())
  private val adapters = hashMapOf<EmojiCategory, EmojiGridAdapter>()

  private fun getCategoryAdapter(context: Context, category: EmojiCategory): EmojiGridAdapter {
    return adapters.getOrPut(category) {
      val list = when (category) {
        EmojiCategory.HISTORY -> history
        else -> context.getString(category.listRes).split(" ")
      }

      // The cell width is the given width divided by the column count, which is the number of
      // categories. For example, 1080 px with 9 tabs gives 120 px cells.
      EmojiGridAdapter(list, itemWidth / categories.size, onClick)
    }
  }

  override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    container.removeView(obj as View)
  }

  override fun getCount() = categories.size

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    val category = categories[position]

    return RecyclerView(container.context).also {
      val context = it.context

      it.adapter = getCategoryAdapter(context, category)
      it.layoutManager = GridLayoutManager(container.context, categories.size)
      it.background = null

      container.addView(it)
    }
  }

  override fun isViewFromObject(view: View, obj: Any) = view == obj

  override fun getPageTitle(position: Int): String {
    return categories[position].title
  }
}
