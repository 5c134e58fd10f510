/*
 * An action sheet that owns a coroutine scope on the main dispatcher. The scope's SupervisorJob is
 * a child of the given job, so cancelling that job cancels the scope. Dismissing the dialog also
 * cancels the scope.
 */
package dialog

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class ScopedDialog(
              context: Context,
              job: Job,
         ): ActionSheetDialog(
    context
) {

    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob(job))


    /**
     * The sheet is closed first, and the scope is cancelled afterward.
     */
    override fun dismiss() {
        super.dismiss()
        scope.cancel()
    }

}
