// Stand-in for Fabric's AsyncTask (io.fabric.sdk.android.services.concurrency): the app only uses
// its THREAD_POOL_EXECUTOR, which here is the framework AsyncTask's pool.
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.Executor;

public class AsyncTask {
    public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;
}
