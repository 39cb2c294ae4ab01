/*
 * Turns the asynchronous bind callback into a blocking read. onServiceConnected stores the first
 * binder it gets and releases a one-count latch; getBinder waits on that latch. The int passed to
 * the constructor is not kept. Disconnects are ignored, so a binder that was already stored is
 * never cleared.
 */
package binding;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Hands the binder of a bound vendor service to one caller that blocks for it.
 */
public class BlockingServiceConnection implements ServiceConnection {
    private final CountDownLatch connected = new CountDownLatch(1);
    private IBinder binder;
    private boolean used;

    // Kinds 0 (Huawei) and 1 (Samsung) behave the same.
    public BlockingServiceConnection(int kind) {
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        // Only the first connection is recorded; a reconnect after the latch has opened leaves the
        // earlier binder in place.
        if (connected.getCount() > 0) {
            binder = service;
            connected.countDown();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /** Waits up to 10 s for the connection; may be called once. The binder may be null. */
    public IBinder getBinder() throws InterruptedException, TimeoutException {
        synchronized (this) {
            if (used) {
                throw new IllegalStateException("Cannot call get on this connection more than once");
            }
            used = true;
        }
        // The wait happens outside the lock so that the synchronized onServiceConnected can still
        // run and open the latch. Waiting inside the lock would always end in the timeout.
        if (!connected.await(10, TimeUnit.SECONDS)) {
            throw new TimeoutException("Timed out waiting for the service connection");
        }
        return binder;
    }
}
