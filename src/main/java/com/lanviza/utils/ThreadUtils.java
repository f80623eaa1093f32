/*
 * Wraps Thread.sleep and Thread.join so callers need not handle InterruptedException; both methods
 * catch it and return.
 */
package com.lanviza.utils;

public class ThreadUtils {

  public static void sleep(long milliseconds) {
    try {
      Thread.sleep(milliseconds);
    } catch (InterruptedException e) {
    }
  }

  public static void joinThread(Thread thread) {
    try {
      thread.join();
    } catch (InterruptedException e) {
    }
  }
}
