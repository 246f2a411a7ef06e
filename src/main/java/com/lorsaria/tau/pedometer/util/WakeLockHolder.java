package com.lorsaria.tau.pedometer.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Reference-counted wrapper around a single wake lock of level PowerManager.PARTIAL_WAKE_LOCK.
 * It is not synchronized.
 */
public class WakeLockHolder
{
    private int holdCount;
    private long lastAcquireMillis;
    private PowerManager.WakeLock wakeLock;

    public WakeLockHolder(final Context context) {
        this.wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.lorsaria.tau.pedometer");
        this.holdCount = 0;
        this.lastAcquireMillis = 0L;
    }

    public void acquire() {
        ++this.holdCount;
        this.lastAcquireMillis = System.currentTimeMillis();
        // The lock is acquired only when not already held, so repeated acquires stack in holdCount
        // rather than in the wake lock.
        if (!this.isHeld()) {
            this.wakeLock.acquire();
        }
    }

    // Releases once all holders are gone, or when the last acquire is more than a second old
    public void release() {
        --this.holdCount;
        // The time check releases even while other holders remain, and then resets the count to
        // zero.
        if (this.holdCount <= 0 || System.currentTimeMillis() > 1000L + this.lastAcquireMillis) {
            this.holdCount = 0;
            if (this.isHeld()) {
                this.wakeLock.release();
            }
        }
    }

    public boolean isHeld() {
        return this.wakeLock.isHeld();
    }
}
