/*
 * Records interrupt() in its own flag, so isInterrupted stays true even after the platform status
 * is cleared, for example by Thread.interrupted(); run clears the flag when it starts.
 */
package com.android.util;

public class InterruptibleThread extends Thread {

  private boolean interrupted;

  public InterruptibleThread(final Runnable runnable) {
    super(runnable);
  }

  public InterruptibleThread(final ThreadGroup group, final Runnable target,
      final String name) {
    super(group, target, name);
  }

  /**
   * Throws ClassCastException when the calling thread is not an InterruptibleThread.
   */
  public static InterruptibleThread current() {
    return (InterruptibleThread) Thread.currentThread();
  }

  @Override
  public void interrupt() {
    interrupted = true;
    super.interrupt();
  }

  @Override
  public boolean isInterrupted() {
    return interrupted || super.isInterrupted();
  }

  @Override
  public void run() {
    interrupted = false;
    super.run();
  }
}
