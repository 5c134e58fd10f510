/*
 * Shows a fixed list of emoji strings as square, centred text cells in a RecyclerView and reports
 * the tapped emoji through the callback. onCreateViewHolder builds each cell at the size the
 * caller gives, and onBindViewHolder only changes the cell's text and click listener.
 */
package emoji

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

class EmojiGridAdapter(
  private val emoji: List<String>,
  private val itemSize: Int,
  private val onClick: (String) -> Unit
) : RecyclerView.Adapter<EmojiGridAdapter.EmojiViewHolder>() {
  override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
    (holder.itemView as TextView).also {
      it.text = emoji[position]
      // The listener is replaced on every bind, so a recycled cell reports the emoji it currently
      // shows.
      it.setOnClickListener { onClick(emoji[position]) }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
    return EmojiViewHolder(
        AppCompatTextView(parent.context).apply {
          layoutParams = FrameLayout.LayoutParams(itemSize, itemSize)
          textAlignment = View.TEXT_ALIGNMENT_CENTER
          gravity = Gravity.CENTER

          setTextColor(Color.BLACK)
          setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24F)
          setBackgroundResource(Drawables.itemBackground)
        }
    )
  }

  override fun getItemCount() = emoji.size

  class EmojiViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
