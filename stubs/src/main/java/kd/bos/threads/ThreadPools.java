/*
 * Stand-in for the Kingdee Cosmic platform: real thread pools; executeOnce* runs the work to its end before
 * returning.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static ExecutorService newExecutorService(String poolName, int size) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(size, work -> {
            Thread thread = new Thread(work, poolName + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public static void executeOnce(String taskName, Runnable work) {
        work.run();
    }

    public static void executeOnceIncludeRequestContext(String taskName, Runnable work) {
        work.run();
    }
}
