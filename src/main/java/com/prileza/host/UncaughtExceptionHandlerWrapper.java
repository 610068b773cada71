/*
 * Sits in front of an earlier uncaught-exception handler. It logs the exception with the current
 * thread id and name, calls AppHost.pendingExit, then passes the same thread and exception on to
 * the wrapped handler.
 */
package com.prileza.host;

import com.prileza.utils.common.WLog;

final class UncaughtExceptionHandlerWrapper implements Thread.UncaughtExceptionHandler {
    final Thread.UncaughtExceptionHandler defaultHandler;

    UncaughtExceptionHandlerWrapper(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable exception) {
        WLog.logUnhandledException(android.os.Process.myTid(), thread.getName(), exception);
        AppHost.pendingExit();
        this.defaultHandler.uncaughtException(thread, exception);
    }
}
