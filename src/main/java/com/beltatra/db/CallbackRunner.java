/*
 * Runs a finished task's completion hook when posted to a Handler; the stored result is kept but
 * never passed on.
 */
package com.beltatra.db;

final class CallbackRunner implements Runnable {

    final UserCache.DbTask task;

    final Object result;

    CallbackRunner(UserCache.DbTask task, Object result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public final void run() {
        this.task.onComplete();
    }
}
