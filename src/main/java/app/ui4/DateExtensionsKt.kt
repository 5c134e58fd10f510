/*
 * Suspending helpers that show date and time picker dialogs through a FragmentManager and return
 * the user's choice as a Joda DateTime. Each dialog is bridged to a cancellable coroutine: a
 * selection resumes it, and cancellation of the coroutine dismisses the dialog. pickDateTime shows
 * the date picker and then the time picker, one after the other.
 */
package app.ui4

import androidx.fragment.app.FragmentManager
import app.picker2.DatePickerFragment
import app.picker2.TimePickerFragment
import kotlinx.coroutines.suspendCancellableCoroutine
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

suspend fun FragmentManager.pickDate(time: DateTime?) : DateTime {
	// Without a given time, the pickers start at the current local date and time.
	val time = time?.toLocalDateTime() ?: LocalDateTime.now()
	val date = suspendCancellableCoroutine<LocalDate> { c ->
		val picker = DatePickerFragment.newInstance({ view, year, month, day ->
			c.resume(LocalDate(year, month + 1, day))
			view.dismiss()
		}, time.year, time.monthOfYear - 1, time.dayOfMonth)
		// Cancelling the dialog cancels the coroutine, so the caller gets a CancellationException
		// instead of a date.
		picker.setOnCancelListener { c.cancel() }
		picker.show(this, "DatePicker")
		// If the caller is cancelled while the dialog is open, the picker is dismissed as well.
		c.invokeOnCancellation { picker.dismiss() }
	}
	// The result is the start of the chosen day in the default time zone.
	return date.toDateTimeAtStartOfDay()
}

suspend fun FragmentManager.pickDateTime(
	time: DateTime? = null,
	requireTime: Boolean = false
) : DateTime {
	val time = time?.toLocalDateTime() ?: LocalDateTime.now()
	val date = suspendCancellableCoroutine<LocalDate> { c ->
		val picker = DatePickerFragment.newInstance({ view, year, month, day ->
			c.resume(LocalDate(year, month + 1, day))
			view.dismiss()
		}, time.year, time.monthOfYear - 1, time.dayOfMonth)
		picker.setOnCancelListener { c.cancel() }
		picker.show(this, "DatePicker")
		c.invokeOnCancellation { picker.dismiss() }
	}
	
	// a cancelled time picker yields null
	val lTime = suspendCancellableCoroutine<LocalTime?> { c ->
		val picker = TimePickerFragment.newInstance({ view, hours, minutes, _ ->
			c.resume(LocalTime(hours, minutes, 0))
			view.dismiss()
		}, time.hourOfDay, time.minuteOfHour)
		// Unlike the date picker, cancelling here resumes with null instead of aborting.
		picker.setOnCancelListener { c.resume(null) }
		picker.show(this, "time")
		c.invokeOnCancellation { picker.dismiss() }
	}
	
	// With requireTime, a cancelled time picker aborts just as a cancelled date picker does.
	if (requireTime && lTime == null) throw CancellationException()
	// Without a chosen time, the last millisecond of the chosen day is used, e.g. 23:59:59.999.
	return date.toDateTime(lTime ?: LocalTime(23, 59, 59, 999))
}
