/*
 * Runs tasks on one shared pool, created lazily on the first execute call and reused afterwards.
 */
package app.threading;

import common.MetadataReader;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TaskExecutor {
    public static volatile ThreadPoolExecutor executor;

    static {
        try {
            if (executor != null) {
                executor.allowCoreThreadTimeOut(true);
            }
        } catch (Throwable e) {
            MetadataReader.e(e);
        }
    }

    public static void execute(Runnable runnable) {
        if(executor == null) {
            synchronized(TaskExecutor.class) {
                // The second check, under the lock, stops two racing callers from each creating a
                // pool.
                if(executor == null) {
                    // The deque is unbounded, so tasks queue once 4 threads are busy.
                    executor = new ThreadPoolExecutor(4, 32, 2L, TimeUnit.SECONDS, new LinkedBlockingDeque(), new NamedThreadFactory(0));
                    // Idle core threads also exit after 2 seconds, letting the pool shrink to
                    // none.
                    executor.allowCoreThreadTimeOut(true);
                }
            }
        }

        executor.execute(runnable);
    }
}
