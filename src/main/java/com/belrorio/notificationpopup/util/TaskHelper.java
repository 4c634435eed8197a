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
    @SafeVarargs
    public static <Params> void execute(AsyncTask<Params, ?, ?> task, String executorName, Params... params) {
        if ("SERIAL_EXECUTOR".equals(executorName)) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }
}
