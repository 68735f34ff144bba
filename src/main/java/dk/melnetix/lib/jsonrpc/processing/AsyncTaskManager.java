package dk.melnetix.lib.jsonrpc.processing;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Takes care of running background tasks that do not run within time
 * critical code.
 * 
 * Allocates/retrieves ready tasks and keeps track of running tasks.
 */
public class AsyncTaskManager {

	public static final String TAG = "AsyncTaskManager";
	public static final int MAX_CONCURRENT_TASK_COUNT = 10;
	/**
	 * Tasks wait here in FIFO order. At most MAX_CONCURRENT_TASK_COUNT of them are in runningTasks
	 * at once.
	 */
	private List<ManagedAsyncTask<?, ?, ?>> readyTasks = Collections
			.synchronizedList(new ArrayList<ManagedAsyncTask<?, ?, ?>>());
	private Set<ManagedAsyncTask<?, ?, ?>> runningTasks = Collections
			.synchronizedSet(new HashSet<ManagedAsyncTask<?, ?, ?>>());

	public static AsyncTaskManager instance;

	private AsyncTaskManager() {

	}

	public static AsyncTaskManager getInstance() {
		if (instance == null) {
			instance = new AsyncTaskManager();
		}

		return instance;
	}

	/**
	 * Called by a task that does not complete
	 * 
	 * @param task
	 *            Task that was cancelled
	 */
	public void taskCancelled(ManagedAsyncTask<?, ?, ?> task) {
		Log.d(TAG, "Task cancelled: " + task.getClass());
		removeTask(task);
	}

	private void removeTask(ManagedAsyncTask<?, ?, ?> task) {
		// Dropping a task that was only waiting frees no slot. Only removing a running task starts
		// the next one.
		if (readyTasks.remove(task))
			Log.d(TAG, "Removed task from list of ready tasks");
		if (runningTasks.remove(task))
			checkAndRunNextTask();
	}

	private void checkAndRunNextTask() {
		// Starts at most one task per call. Each finished or cancelled running task frees one slot
		// and fills it with one waiting task.
		if (runningTasks.size() < MAX_CONCURRENT_TASK_COUNT) {
			if (readyTasks.size() > 0) {
				ManagedAsyncTask<?, ?, ?> nextTask = readyTasks.remove(0);
				runningTasks.add(nextTask);
				nextTask.execute();
			}
		}
	}

	/**
	 * Removes a task from the manager
	 * 
	 * @param task
	 *            Task that is finished
	 */
	public void taskFinished(ManagedAsyncTask<?, ?, ?> task) {
		removeTask(task);
	}

	/**
	 * Try to kill all tasks. If they can not be killed just ignore.
	 */
	public void killAllTasks() {
		// The ready list is emptied first. Otherwise removeTask would start waiting tasks while
		// the running ones are being cancelled.
		readyTasks.clear();
		// iterate over a copy, since removeTask modifies runningTasks
		for (ManagedAsyncTask<?, ?, ?> task : new ArrayList<ManagedAsyncTask<?, ?, ?>>(runningTasks)) {
			task.cancel(true);
			removeTask(task);
		}

	}

	/**
	 * Add a task to the ready list, start it if a task slot is available
	 * 
	 * @param task
	 *            Task to add to ready tasks
	 */
	public void taskReady(ManagedAsyncTask<?, ?, ?> task) {
		readyTasks.add(task);
		checkAndRunNextTask();
	}
}
