/*
 * Answers identifier queries posted to a looper's thread and hands each result to a waiting caller
 * through a shared field and lock.
 */
package handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.deviceid.DeviceIdHelper;

/**
 * Runs DeviceIdHelper.queryIdentifier's requests (what 0x0b) on the worker thread and hands the
 * answer back through DeviceIdHelper.pendingOaid.
 */
public class WorkHandler extends Handler {
    public WorkHandler(Looper looper, int kind, boolean flag) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        // Other message codes go to Handler's default, which does nothing.
        if (msg.what != 0x0b) {
            super.handleMessage(msg);
            return;
        }
        Bundle data = msg.getData();
        String value = DeviceIdHelper.sqlWorker.query(data.getInt("type"), data.getString("appid"));
        // The caller waits on lock, so the answer is written before it is woken.
        synchronized (DeviceIdHelper.lock) {
            // The query has already run before the lock is taken, so the lock is held only for the
            // handoff.
            DeviceIdHelper.pendingOaid = value;
            // notify wakes at most one thread waiting on lock.
            DeviceIdHelper.lock.notify();
        }
    }
}
