/*
 * On expiry, releases the owner's wake lock and clears the field only if nothing has set
 * wakeLockWanted since scheduling; it reads the owner's package-private fields directly.
 */
package com.beltatra.net;

import com.beltatra.utils.DelayedTask;

// 延时释放WakeLock，期间再次需要时不释放
final class WakeLockReleaseTask extends  DelayedTask {
    final CallRoomClient owner;

    WakeLockReleaseTask(final CallRoomClient owner) {
        this.owner = owner;
    }

    @Override
    protected final void onDelayExpired() {
        if (owner.wakeLock != null && !owner.wakeLockWanted) {
            owner.wakeLock.release();
            owner.wakeLock = null;
        }
    }
}
