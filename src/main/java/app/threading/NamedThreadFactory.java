/*
 * Builds threads in one of three naming modes chosen by kind: mode 0 logs and numbers threads
 * "MspTaskHelper NEW #n", mode 1 numbers them "arch_disk_io_n", and the string constructor's mode
 * 2 makes daemon threads with a fixed name. The counter or name lives in state, which newThread
 * casts according to kind.
 */
package app.threading;

import checks.ParamChecks;

import common.MetadataReader;

import java.io.Serializable;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * An AtomicInteger counter for the numbered modes, or the name String for mode 2.
     */
    public final Serializable state;
    public final int kind;

    public NamedThreadFactory(int atomicValue) {
        this.kind = atomicValue;
        switch (atomicValue) {
            case 1:
                state = new AtomicInteger(0);
                break;
            default:
                // The count starts at 1, so mode 0's first thread is "#1", while mode 1 starts at
                // 0.
                state = new AtomicInteger(1);
                break;
        }
    }

    public NamedThreadFactory(String threadNamePrefix) {
        this.kind = 2;
        state = threadNamePrefix;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (kind) {
            case 0:
                MetadataReader.d("TaskHelper", "newThread create coreSize=4 kat=2");
                return new Thread(r, "MspTaskHelper NEW #" + ((AtomicInteger) state).getAndIncrement());

            case 1:
                Thread thread = new Thread(r);
                thread.setName("arch_disk_io_" + ((AtomicInteger) state).getAndIncrement());
                return thread;

            default:
                ParamChecks.checkNotNullParameter("runnable", r);
                Thread thr = new Thread(r);
                thr.setDaemon(true);
                // Every thread from one string-based factory gets the same name.
                thr.setName((String) state);
                return thr;
        }
    }
}
