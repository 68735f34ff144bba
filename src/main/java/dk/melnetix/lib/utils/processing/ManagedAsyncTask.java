/*
 * Base task that routes execution through the shared AsyncTaskManager. executeManaged stores the
 * parameters and queues the task, and the manager later calls execute, which runs on the thread
 * pool with those stored parameters. Completion and cancellation both report back, so the manager
 * can free the slot.
 */
package dk.melnetix.lib.utils.processing;

import android.os.AsyncTask;
import android.util.Log;

/**
 * All AsyncTasks within the app should extend this rather than the default AsyncTask
 */
public abstract class ManagedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public static final String TAG = "ManagedAsyncTask";
    private Params[] params;

    @Override
    protected void onPostExecute(Result result) {
        // Reported before the subclass result handling runs, so the manager can start the next
        // queued task.
        AsyncTaskManager.getInstance().taskFinished(this);
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        Log.i(TAG, "onCancelled() Called");
        AsyncTaskManager.getInstance().taskCancelled(this);
        super.onCancelled();
    }

    public void executeManaged(Params... params) {
        this.params = params;

        AsyncTaskManager.getInstance().taskReady(this);
    }

    public void execute() {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
