/*
 * Shows a color picker in a list item, with one tappable swatch for each entry in colors. The
 * chosen position is kept in selectedIndex. bindView rebuilds the swatches, and the collector
 * started in onItemAttached moves the check mark whenever that state changes. A click stores the
 * new index and sends the matching color on inputChannel from the holder's coroutine scope.
 */
package app.attachment.field

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.toColorInt
import androidx.core.view.children
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.dpToPx
import app.ui4.setBackgroundTint
import co.quateto.core.model.crm.Color
import com.belbero.model.properties.Property
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ColorFieldItem(
   override val property: Property,
   private val enabled: kotlinx.coroutines.flow.Flow<Boolean>,
   val colors: List<Color>,
   val initialIndex: Int
) : DecoratedItem<ColorFieldItem.Holder>(), ValueField<Color> {

   val selectedIndex = MutableStateFlow(initialIndex)

   val errorMessage = MutableStateFlow<String?>(null)

   override val layoutRes = R.layout.item_color_field

   /**
    * A rendezvous channel, so each send suspends until a receiver takes the color.
    */
   override val inputChannel: Channel<Color> = Channel()

   override val type = R.id.color_field_item

   /**
    * colors[selectedIndex.value] throws unless initialIndex and every later index fall within
    * colors.
    */
   override val value: Color
      get() = colors[selectedIndex.value]

   override fun getViewHolder(v: View): Holder = Holder(v)

   class Holder(view: View) : CoroutineViewHolder<ColorFieldItem>(view) {

      private val container = view as ConstraintLayout

      private val flow = view.findViewById<Flow>(R.id.color_flow)

      override fun onItemAttached(item: ColorFieldItem) {
         // Clears every ImageView's mark first, then marks one.
         collectSafely(item.selectedIndex, "colorIndex") { index ->
            container.children
               .filterIsInstance<ImageView>()
               .forEach {
                  it.setImageDrawable(null)
               }

            // The offset skips the layout's first two children, so swatches must come right after
            // exactly two other children.
            container.children
               .toList()
               .getOrNull(index + 2)
               ?.let { it as? ImageView }
               ?.let {
                  it.setImageResource(R.drawable.ic_color_selected)
               }
         }
      }

      override fun bindView(item: ColorFieldItem, payloads: List<Any>) {
         // toList copies the children before removal, so old swatches are removed from both the
         // Flow and the layout and rebinding adds no duplicates.
         container.children
            .filterIsInstance<ImageView>()
            .toList()
            .forEach {
               flow.removeView(it)
               container.removeView(it)
            }

         item.colors.forEachIndexed { index, color ->
            val clip = ImageView(container.context).apply {
               // Flow refers to its views by id, so each swatch needs a unique one.
               id = View.generateViewId()
               scaleType = ImageView.ScaleType.CENTER_INSIDE
               setBackgroundResource(R.drawable.bg_color_swatch)
               setBackgroundTint(color.value.toColorInt())

               setOnClickListener {
                  selectColor(item, index, this@Holder, it)
               }

               if (item.selectedIndex.value == index) {
                  setImageResource(R.drawable.ic_color_selected)
               }
            }

            container.addView(
               clip,
               40.dpToPx(),
               40.dpToPx(),
            )

            flow.addView(clip)
         }

      }

      private fun selectColor(item: ColorFieldItem, index: Int, holder: Holder, view: View) {
         // Setting the state re-runs the onItemAttached collector, which moves the mark.
         item.selectedIndex.value = index
         holder.scope.launch {
            item.inputChannel.send(item.colors[index])
         }
      }
   }
}
