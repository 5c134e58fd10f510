package activity

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CompletableDeferred

/**
 * Registers a one-off launcher under [key], launches it with [input] and suspends
 * until the result arrives; the launcher is unregistered afterwards in any case.
 */
suspend fun <I : Any, O : Any> AppCompatActivity.awaitResult(
    contract: ActivityResultContract<I, O>,
    input: I,
    key: String = contract.toString(),
): O = CompletableDeferred<O>().run {
    // Calls that run at the same time with the same key share one registry entry, so pass distinct
    // keys.
    val launcher = activityResultRegistry.register(key, contract) { complete(it) }
    launcher.launch(input)
    try {
        await()
    } finally {
        // Also runs on cancellation, so the registry never keeps the callback.
        launcher.unregister()
    }
}

fun Context.findActivity(): AppCompatActivity? {
    var context: Context? = this

    while (context is ContextWrapper) {
        if (context is AppCompatActivity)
            return context

        // Unwraps nested wrappers. Yields null when the chain ends without an AppCompatActivity.
        context = context.baseContext
    }

    return null
}
