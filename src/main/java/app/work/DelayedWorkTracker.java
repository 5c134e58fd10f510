package app.work;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal class for tracking delayed work. The {@link Runnable}s are scheduled using a
 * {@link Scheduler}.
 */
public class DelayedWorkTracker {

    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    final Scheduler delegate;
    private final RunnableScheduler scheduler;
    /**
     * A plain HashMap without synchronization. It holds at most one pending runnable per work id.
     */
    private final Map<String, Runnable> pendingWork;

    public DelayedWorkTracker(
            Scheduler delegatingScheduler,
            RunnableScheduler scheduler) {
        this.delegate = delegatingScheduler;
        this.scheduler = scheduler;
        this.pendingWork = new HashMap<>();
    }

    /**
     * Schedules work for future execution based on its scheduled time,
     * relative to {@link System#currentTimeMillis()}.
     *
     * @param workSpec The {@link WorkSpec} that needs to be scheduled.
     */
    public void schedule(final WorkSpec workSpec) {
        // Cancels the previous runnable for this id so that rescheduling the same work fires only
        // once.
        Runnable runnable = pendingWork.remove(workSpec.id);
        if (runnable != null) {
            scheduler.cancel(runnable);
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the scheduler. The entry stays in pendingWork after running, until the
                // next schedule or cancel for this id removes it.
                Logger.get().debug(TAG, String.format("Scheduling work %s", workSpec.id));
                delegate.schedule(workSpec);
            }
        };
        pendingWork.put(workSpec.id, runnable);
        long now = System.currentTimeMillis();
        // Negative when the scheduled time has already passed. A time 1000 ms ago gives -1000, and
        // the scheduler decides how to treat it.
        long delay = workSpec.calculateNextRunTime() - now;
        scheduler.scheduleWithDelay(delay, runnable);
    }

    /**
     * Cancels pending work that was scheduled using {@link #schedule(WorkSpec)}.
     *
     * @param workSpecId The {@link WorkSpec} id to cancel.
     */
    public void cancel(final String workSpecId) {
        // An unknown or already cancelled id is a no-op.
        Runnable runnable = pendingWork.remove(workSpecId);
        if (runnable != null) {
            scheduler.cancel(runnable);
        }
    }
}
