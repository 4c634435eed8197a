package com.belrorio.notificationpopup.util;

import android.os.AsyncTask;

/**
 * Starts background tasks on the executor named.
 */
public class TaskHelper {

    /**
     * "SERIAL_EXECUTOR" runs the task after the ones before it; any other name uses the thread
     * pool.
     */
    @SuppressWarnings("unchecked")
    public static void execute(AsyncTask task, String executorName) {
        if ("SERIAL_EXECUTOR".equals(executorName)) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
