package dk.ralmelin.helper;

import android.app.Application;
import android.os.Handler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs an action on the main thread every given number of seconds. A single background thread
 * serves only as the timer.
 */
public class PeriodicScheduler
{
    private static final String TAG = "PeriodicScheduler";
    private final ScheduledExecutorService mScheduler;
    private final Runnable mRunnable;
    private Handler mHandler;
    private Runnable mAction;
    private long mRunInterval;
    private ScheduledFuture mSchedule = null;

    public PeriodicScheduler(Application app, Runnable action, long secondsBetween)
    {
        mScheduler = Executors.newSingleThreadScheduledExecutor();
        mAction = action;
        mHandler = new Handler(app.getMainLooper());
        mRunInterval = secondsBetween;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Run the action on the main thread
                mHandler.post(mAction);
            }
        };
    }

    public void stop()
    {
        if (mSchedule != null)
        {
            // false lets a run already in progress finish. The executor is kept, so start() can be
            // called again.
            mSchedule.cancel(false);
        }
    }

    public void start()
    {
        // Initial delay is 0, so the first run is posted at once. A second start() cancels the
        // earlier schedule first, so only one runs and stop() cancels it.
        stop();
        mSchedule = mScheduler.scheduleAtFixedRate(mRunnable, 0, mRunInterval, TimeUnit.SECONDS);
    }
}
