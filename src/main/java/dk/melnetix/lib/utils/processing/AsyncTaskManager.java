package dk.melnetix.lib.utils.processing;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Use this class to wrap async task executions in order to limit the amount of parallel task execution within the app.
 * Do this by extending {@link ManagedAsyncTask} instead of a normal
 * AsyncTask, and publish it through the methods {@link ManagedAsyncTask#executeManaged(Object[])} or {@link #taskReady(ManagedAsyncTask)}
 */
public class AsyncTaskManager {
    /**
     * Caps how many managed tasks run at once and queues the rest in arrival order.
     */
    public static final String TAG = "AsyncTaskManager";
    /**
     * With three running, a fourth waits in readyTasks until one of the three reports finished or
     * cancelled.
     */
    public static final int MAX_CONCURRENT_TASK_COUNT = 3;

    private List<ManagedAsyncTask<?, ?, ?>> readyTasks;
    private Set<ManagedAsyncTask<?, ?, ?>> runningTasks;

    public static AsyncTaskManager instance;

    private AsyncTaskManager() {
        readyTasks = Collections.synchronizedList(new ArrayList<ManagedAsyncTask<?, ?, ?>>());
        runningTasks = Collections.synchronizedSet(new HashSet<ManagedAsyncTask<?, ?, ?>>());
    }

    public static AsyncTaskManager getInstance() {
        if (instance == null) {
            instance = new AsyncTaskManager();
        }
        return instance;
    }

    public void taskCancelled(ManagedAsyncTask<?, ?, ?> task) {
        Log.d(TAG, "Task cancelled: " + task.getClass());
        removeTask(task);
    }

    /**
     * Starts the next task only when a running task was removed, since a task still in the queue
     * held no slot.
     */
    private void removeTask(ManagedAsyncTask<?, ?, ?> task) {
        if (readyTasks.remove(task)) {
            Log.d(TAG, "Removed task from list of ready tasks");
        }

        final boolean removed = runningTasks.remove(task);
        if (removed) {
            Log.d(TAG, "Removed task from list of running tasks");
        }

        /* Running task count is now below the maximum permitted number, so be sure to run next. */
        if (removed) {
            checkAndRunNextTask();
        }
    }

    /**
     * Starts at most one task per call; each finish, cancel or new task triggers one more check.
     */
    private void checkAndRunNextTask() {
        if (runningTasks.size() < MAX_CONCURRENT_TASK_COUNT) {
            if (readyTasks.size() > 0) {
                final ManagedAsyncTask<?, ?, ?> task = readyTasks.remove(0);
                // Marked running before execute() so the slot is counted even if the task
                // completes quickly.
                runningTasks.add(task);

                Log.d(TAG, "Executing task " + task.getClass());
                task.execute();
            }
        }

        Log.d(TAG, "Current running task count: " + runningTasks.size());
        Log.d(TAG, "Current ready task count:   " + readyTasks.size());
    }

    public void taskFinished(ManagedAsyncTask<?, ?, ?> task) {
        Log.d(TAG, "Task finished: " + task.getClass());
        removeTask(task);
    }

    public void taskReady(ManagedAsyncTask<?, ?, ?> task) {
        Log.d(TAG, "Task ready: " + task.getClass());
        readyTasks.add(task);
        checkAndRunNextTask();
    }
}
