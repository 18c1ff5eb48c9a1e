/*
 * Wraps a ScheduledTask as a Runnable whose run just calls execute, so the task can be handed to
 * any executor.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.ScheduledTask;
import com.tutelatechnologies.sdk.framework.TaskScheduler;

public class TaskRunnable implements Runnable {
    public final ScheduledTask task;

    
    
    public TaskRunnable(TaskScheduler scheduler, ScheduledTask task) {
        this.task  = task;
    }

    public void run() {
        task.execute();
    }
}
