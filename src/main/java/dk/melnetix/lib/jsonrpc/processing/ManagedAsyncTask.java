package dk.melnetix.lib.jsonrpc.processing;

import android.os.AsyncTask;

/**
 * An async task that will be managed only running 10 or less tasks at the same
 * time.
 */
public abstract class ManagedAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	/**
	 * Holds the arguments from executeManaged until the manager calls execute.
	 */
	private Params params[];

	@Override
	protected void onPostExecute(Result result) {
		// Frees this task's slot so the manager can start the next ready task.
		AsyncTaskManager.getInstance().taskFinished(this);
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		AsyncTaskManager.getInstance().taskCancelled(this);
		super.onCancelled();
	}

	/**
	 * Registers the task in the task manager saving parameters until taskmanager
	 * chooses to run it.
	 * 
	 * @param params
	 *            These parameters which are part of the original AsyncTask
	 *            interface will delayed until execution time.
	 */
	public void executeManaged(Params... params) {
		this.params = params;
		AsyncTaskManager.getInstance().taskReady(this);
	}

	/**
	 * This needs to be called to actually launch the task. It is called by the
	 * task manager. Use executeManaged instead.
	 */
	public void execute() {
		// A call with no arguments resolves to this overload rather than AsyncTask's varargs
		// execute. The thread pool lets the tasks the manager admits run in parallel instead of
		// serially.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
