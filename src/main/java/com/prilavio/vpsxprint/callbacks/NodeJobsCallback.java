/*
 * Has a single abstract method, so a Java or Kotlin lambda can implement it.
 */
package com.prilavio.vpsxprint.callbacks;

/**
 * Tells the caller whether a print-release lookup (node job list, queue refetch) succeeded.
 */
public interface NodeJobsCallback {
    void requestReturned(boolean success);
}
