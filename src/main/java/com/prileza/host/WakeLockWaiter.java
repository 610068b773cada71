package com.prileza.host;

import android.app.PendingIntent;
import android.content.Context;
import android.os.PowerManager;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lets one thread wait until another signals it or a timeout passes, while managing a partial wake
 * lock. Waits of at most 3 seconds hold the wake lock; longer waits set an alarm, release the lock
 * and wait past the timeout. A signal sent before the wait stays in the state and is used at once.
 */
final class WakeLockWaiter {
  private final Lock lock = new ReentrantLock();
  private final Condition signalCondition = lock.newCondition();
  private PendingIntent pendingAlarm;
  private PowerManager.WakeLock wakeLock;

  /**
   * Pending signal: -1 none, 0 plain signal or timeout, 1 wake; every await resets it to -1 after
   * reading it.
   */
  private int signalState;

  private int awaitShort(long seconds) {
    lock.lock();
    try {
      acquireWakeLock();
      int state = signalState;
      signalState = -1;
      if (state == 1) {
        WebConnectClock.tick();
        return 1;
      }
      WebConnectClock.tick();

      // For example, 3 seconds is 3,000,000,000 ns; a timeout sets state 0, while an early signal
      // releases the wake lock before returning.
      if (signalCondition.awaitNanos(seconds * 1000L * 1000L * 1000L) <= 0L) {
        signalState = 0;
      } else {
        releaseWakeLock();
      }
      new StringBuilder("WebConnect short await finished, reason ").append(signalState);
      WebConnectClock.tick();
      state = signalState;
      signalState = -1;
      return state;
    } catch (InterruptedException e) {
      // An interrupted wait returns 2; awaitNanos has already cleared the thread's interrupt flag.
      return 2;
    } finally {
      lock.unlock();
    }
  }

  private void cancelAlarm() {
    if (pendingAlarm != null) {
      AlarmService.cancelAlarm(AppHost.getInstance().hostService.getApplicationContext(), pendingAlarm);
    }
    pendingAlarm = null;
  }

  private void acquireWakeLock() {
    if (wakeLock == null) {
      wakeLock =
          ((PowerManager) AppHost.instance.hostService.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WsmHost.myCloud");
      wakeLock.setReferenceCounted(false);
    }
    WebConnectClock.tick();
    // With reference counting off, repeated acquires leave one hold, which a single release or the
    // 120,000 ms timeout ends.
    wakeLock.acquire(120000L);
  }

  private void releaseWakeLock() {
    if (wakeLock != null) {
      WebConnectClock.tick();
      wakeLock.release();
    }
  }

  public final int await(long wakeTime, long timeoutSeconds) {
    if (timeoutSeconds <= 3L) {
      return awaitShort(timeoutSeconds);
    }
    pendingAlarm = AlarmService.setAlarm(AppHost.getInstance().hostService.getApplicationContext(), wakeTime,
                                         (int) timeoutSeconds);
    releaseWakeLock();
    lock.lock();
    try {
      int state = signalState;
      signalState = -1;
      if (state == 1) {
        WebConnectClock.tick();
        cancelAlarm();
        return 1;
      }
      if (state == 0) {
        WebConnectClock.tick();
        cancelAlarm();
        return 0;
      }
      WebConnectClock.tick();
      // The wait runs 3 seconds past the alarm span, e.g. 60 seconds waits 63; on timeout the
      // alarm is cancelled and the wake lock retaken before 0 is returned.
      if (signalCondition.awaitNanos((timeoutSeconds + 3L) * 1000L * 1000L * 1000L) <= 0L) {
        signalState = 0;
        cancelAlarm();
        acquireWakeLock();
        WebConnectClock.tick();
      } else {
        new StringBuilder("WebConnect await finished, reason ").append(signalState);
        WebConnectClock.tick();
      }
      state = signalState;
      signalState = -1;
      return state;
    } catch (InterruptedException e) {
      return 2;
    } finally {
      lock.unlock();
    }
  }

  public final void signalWaiter() {
    lock.lock();
    try {
      // The wake lock is taken only when no signal is pending, and a pending wake (1) is never
      // downgraded to 0.
      if (signalState == -1) {
        acquireWakeLock();
      }
      if (signalState != 1) {
        signalState = 0;
      }
      signalCondition.signal();
    } finally {
      lock.unlock();
    }
  }

  public final void signalWake() {
    lock.lock();
    try {
      cancelAlarm();
      signalState = 1;
      signalCondition.signal();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Clearing the field makes the next acquire create a new wake lock.
   */
  public final void reset() {
    releaseWakeLock();
    wakeLock = null;
  }
}
