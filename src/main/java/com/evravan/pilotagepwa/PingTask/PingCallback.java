/*
 * Receives whether a PingTask could resolve its host, once the task has finished.
 */
package com.evravan.pilotagepwa.PingTask;

public interface PingCallback {
    void onPingResult(boolean result);
}
