/*
 * Runs queued network tasks one at a time on a background thread named TUNetQ. startQueue launches
 * that thread only when the queue is non-empty and currentTag is null. The runner then sets
 * currentTag to each task's name, so a non-null tag marks an active runner. The runner drains
 * RequestQueue and stops when the queue is disabled or pop returns null. On every exit it clears
 * the tag and calls startQueue again if the queue is still enabled.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;

 public class  NetworkQueueExecutor {
    // Starts the queue thread unless one is already running.
    public static synchronized void startQueue(){
        // An empty queue means there is nothing to start; the tag is cleared unless
        // RequestQueue.isVerifyTag() is true, so a leftover tag does not block the next launch.
        if (RequestQueue.size() == 0) {
                if (!RequestQueue.isVerifyTag()) {
                    currentTag = null;
                }

            return;
        }else {
            if (NetworkQueueExecutor.currentTag == null) {
                // placeholder tag marks the queue as running until the runner sets the real one
                currentTag = "temp";
                try {
                    Thread runThread = new Thread(queueRunner);
                    runThread.setName("TUNetQ");
                    runThread.setUncaughtExceptionHandler(CrashHandler.getInstance());
                    runThread.start();
                }catch(OutOfMemoryError oem){
                    currentTag = null;
                    Logging.logToSink(LogLevel.ERROR.level,"TUNetworkQueueExecutor", "OOM while creating NetQueue thread.", null);
                }catch(Exception e){
                    currentTag = null;
                    Logging.logToSink(LogLevel.ERROR.level,"TUNetworkQueueExecutor", "Exception while creating NetQueue thread.", e);
                }catch(InternalError error){
                    currentTag = null;
                    Logging.logToSink(LogLevel.ERROR.level,"TUNetworkQueueExecutor", "InternalError while creating NetQueue thread.", null);
                }
            }
        }
    }

    public static Runnable queueRunner = new Runnable() {
        @Override
        public void run() {
            // Locks the shared runnable instance itself, so two runner threads cannot drain the
            // queue at the same time.
            synchronized (this) {
                try {
                    while (RequestQueue.queue.size() != 0) {
                        // Disabling the queue stops the runner after the current task, leaving the
                        // remaining tasks queued; the finally block does not restart it.
                        if (RequestQueue.enabled.get()){
                            NamedTask task = RequestQueue.pop();
                            if (task != null) {
                                currentTag = task.name;
                                Logging.logToSink(LogLevel.DEBUG.level, "TUNetworkQueueExecutor", "NETWORK Q: RUN " + currentTag, null);

                                if(task.runnable != null){
                                    task.runnable.run();
                                }

                                // More than six tasks waiting after one finishes drops the whole
                                // backlog, e.g. seven queued means all seven are discarded.
                                if (RequestQueue.size() > 6) {
                                    RequestQueue.clearQueue();
                                }

                                DebugLog.logDebug("TUNetworkQueueExecutor","COMPLETED FOR: " + currentTag);
                                // Successive tasks therefore start at least 500 ms apart.
                                Thread.sleep(500);
                            } else {
                                return;
                            }
                        } else {
                            currentTag = null;
                            return;
                        }
                    }
                } catch (Exception e) {
                    // An exception from any task also discards everything still queued.
                    Logging.logToSink(LogLevel.WARNING.level,"TUNetworkQueueExecutor", "Error while processing network object. " + e.getMessage(), e);
                    RequestQueue.clearQueue();
                }finally{
                    // Clearing the tag on every exit lets the next startQueue call launch a new
                    // runner. A task queued while this runner was finishing found the tag still
                    // set, so the queue is started again here.
                    currentTag  = null;
                    if (RequestQueue.enabled.get()) {
                        startQueue();
                    }
                }
            }

        }
    };

    /**
     * Null when no runner is active, "temp" between launch and the first task, then the running
     * task's name.
     */
    public static String currentTag;
}
