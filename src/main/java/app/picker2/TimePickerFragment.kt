/*
 * Wraps the library's time picker dialog so its root view and header take the palette background
 * as soon as the parent inflates the layout. newInstance builds the fragment and passes the
 * listener, starting hour and minute, zero seconds and the 24-hour flag to initialize.
 * onDestroyView clears a per-instance view map after the parent's teardown.
 */
package app.picker2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import appres.Palette
import pickerres.PickerIds

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

class TimePickerFragment : TimePickerDialog() {

    companion object {
        fun newInstance(
            callback: TimePickerDialog.OnTimeSetListener,
            hour: Int,
            minute: Int
        ): TimePickerFragment = TimePickerFragment().apply {
            initialize(callback, hour, minute, 0, true)
            // 0 = pas de secondes, 24h
        }
    }

    private var viewCache: MutableMap<Int, View> = mutableMapOf()

    private fun applyThemeColors(view : View) {

        val context = view.context
        val cc1 = ContextCompat.getColor(context, Palette.background)
        // Root and header get the same background color; if the header id is absent, the safe call
        // below skips it.
        view.setBackgroundColor(cc1)

        // Fond du header
        view.findViewById<View>(PickerIds.header)?.let { it ->
            it.setBackgroundColor(ContextCompat.getColor(view.context, Palette.background))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Styling runs only when the parent returned a view.
        view?.let { v -> applyThemeColors(v) }
        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after the parent's teardown so no views outlive the destroyed layout.
        clearViewCache()
    }

    private fun clearViewCache() { viewCache.clear() }

}
