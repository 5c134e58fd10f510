/*
 * Restyles the library's date picker dialog once its view exists: onCreateView lets the parent
 * inflate the layout, then, if a view comes back, paints the root with the palette background,
 * clears the backgrounds of the selector animator and its nested day list, and tints two image
 * buttons. newInstance creates the fragment and passes the listener and starting date to the
 * parent's initialize. onDestroyView empties a per-instance view map after the parent's own
 * teardown.
 */
package app.picker2

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.core.view.children
import androidx.core.content.ContextCompat

import appres.Palette
import pickerres.PickerIds

import com.wdullaer.materialdatetimepicker.date.AccessibleDateAnimator
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.date.DayPickerGroup
import com.wdullaer.materialdatetimepicker.date.DayPickerView

class DatePickerFragment : DatePickerDialog() {

    companion object {
        fun newInstance(
            callback: DatePickerDialog.OnDateSetListener,
            year: Int,
            month: Int,
            day: Int
        ): DatePickerFragment = DatePickerFragment().apply {
            // initialize runs on the new instance inside apply, so the returned fragment already
            // carries the listener and date before it is shown.
            initialize(callback, year, month, day)
        }
    }

    private var viewCache: MutableMap<Int, View>  = mutableMapOf()

    private fun applyThemeColors(view: View) {
        val context = view.context
        val cc1 = ContextCompat.getColor(context, Palette.background)
        view.setBackgroundColor(cc1)

        // Selector animator
        val animator = view.findViewById<AccessibleDateAnimator>(PickerIds.animator)
        // The animator lookup has no null check, so the inflated layout must contain
        // PickerIds.animator or this call throws.
        animator.setBackgroundColor(Color.TRANSPARENT)
        // Only the first DayPickerGroup child and, inside it, the first DayPickerView child are made transparent; if
        // either is absent the chain stops without error.
        animator.children
            .filterIsInstance<DayPickerGroup>()
            .firstOrNull()
            ?.children
            ?.filterIsInstance<DayPickerView>()
            ?.firstOrNull()
            ?.setBackgroundColor(Color.TRANSPARENT)

        // Image buttons
        view.findViewById<ImageButton>(PickerIds.firstButton)?.imageTintList =
            ColorStateList.valueOf(ContextCompat.getColor(view.context, Palette.tint))
        // Both button lookups use safe calls, so a missing id just leaves that button untinted;
        // each recomputes the same tint color from the view's context.
        view.findViewById<ImageButton>(PickerIds.secondButton)?.imageTintList =
            ColorStateList.valueOf(ContextCompat.getColor(view.context, Palette.tint))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The parent builds the whole picker layout; styling can only be applied after it returns.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // A null view skips all styling and is returned unchanged.
        view?.let { v -> applyThemeColors(v) }
        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The map is cleared after the parent finishes, so it holds no views once they are torn
        // down.
        clearViewCache()
    }
    private fun clearViewCache() { viewCache.clear() }
}
