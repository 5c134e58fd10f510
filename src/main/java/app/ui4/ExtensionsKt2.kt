/*
 * Collects UI helpers: awaiting the first successful load result, forcing WebView dark mode,
 * replacing an ItemAdapter's items with a background-computed diff, showing a one-button dialog
 * and formatting call durations. setWithDiffCalculation ties ItemDiffCallback and
 * FastAdapterObserver together. The diff is computed on Dispatchers.Default, and its updates are
 * then dispatched to the observer, which shifts the positions for the FastAdapter.
 */
package app.ui4

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.DiffUtil
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import app.ui.awaitFirst
import app.items3.DecoratedItem
import app.res.StringIds
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.withContext

/**
 * Results other than Success are skipped; this suspends until the first Success arrives and
 * returns its payload.
 */
suspend fun <T> Flow<LoadResult<T>>.awaitSuccess() = filterIsInstance<LoadResult.Success<T>>()
	.awaitFirst().payload


fun WebView.forceDarkMode() {
	// Each setting is applied only when WebViewFeature.isFeatureSupported reports its feature as supported.
	if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
		WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON)
	if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY))
		WebSettingsCompat.setForceDarkStrategy(settings, WebSettingsCompat.DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING)
}

/**
 * The default oldItems is a copy taken before the body runs. Without it, clearing itemList.items would also
 * empty the old list.
 */
suspend fun ItemAdapter<DecoratedItem<*>>.setWithDiffCalculation(
	newItems: List<DecoratedItem<*>>,
	oldItems: List<DecoratedItem<*>> = itemList.items.toList(),
	detectMoves: Boolean = false,
) {
	// The new items are in place before the diff is computed, and change notifications are sent
	// only after it finishes.
	itemList.items.clear()
	itemList.items.addAll(newItems)
	
	// Without a fastAdapter, the items are still replaced but no change is reported.
	val fastAdapter = this.fastAdapter ?: return
	// After withContext returns, the code resumes on the caller's context, so dispatchUpdatesTo
	// runs there.
	val diffResult = withContext(Dispatchers.Default) {
		DiffUtil.calculateDiff(ItemDiffCallback(newItems, oldItems), detectMoves)
	}
	
	// Positions in the diff are relative to this adapter; the observer adds the offset of the
	// items before it.
	diffResult.dispatchUpdatesTo(FastAdapterObserver(this, fastAdapter))
}

/**
 * The only button just dismisses the dialog.
 */
fun Context.showDialog() {
	MaterialAlertDialogBuilder(this)
		.setTitle(StringIds.DIALOG_TITLE)
		.setMessage(StringIds.DIALOG_MESSAGE)
		.setPositiveButton(StringIds.DIALOG_BUTTON, ::dismissDialog)
		.show()
}

fun View.showDialogFromView() {
	context.showDialog()
}

private fun dismissDialog(di: DialogInterface, which: Int) {
	di.dismiss()
}

fun Int?.formatDuration(context: Context): String {
	// A null duration is shown as zero seconds.
	if (this == null) return context.getString(StringIds.CALL_DURATION_SECONDS, 0)
	// The value is taken as seconds, e.g. 125 gives 2 minutes and 5 seconds joined with a space,
	// 120 shows only minutes, and 0 leaves both parts null, so the result falls back to zero
	// seconds.
	val minutes = this / 60
	val seconds = this - minutes * 60
	return arrayOf(
		if (minutes == 0) null else context.getString(StringIds.CALL_DURATION_MINUTES, minutes),
		if (seconds == 0) null else context.getString(StringIds.CALL_DURATION_SECONDS, seconds)
	).filterNotNull().joinToString(" ").ifEmpty { context.getString(StringIds.CALL_DURATION_SECONDS, 0) }
}

/**
 * The value is used as minutes without conversion, and null counts as 0.
 */
fun Int?.formatMinutes(context: Context) =
	context.getString(StringIds.CALL_DURATION_MINUTES, this ?: 0)
