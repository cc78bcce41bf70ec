/*
 * Checked exception holding a message and, optionally, an underlying cause.
 */
package com.google.android.gms.dynamite;

public final class DynamiteModule$zzc extends Exception {
  DynamiteModule$zzc(String message, a context) {
    super(message);
  }

  /**
   * Stores throwable as the cause, returned by getCause().
   */
  DynamiteModule$zzc(String message, Throwable throwable, a context) {
    super(message, throwable);
  }
}
