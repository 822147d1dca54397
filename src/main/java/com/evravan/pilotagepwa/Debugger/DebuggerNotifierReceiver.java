/*
 * Callback that Debugger invokes for each logged message, with its level and tag.
 */
package com.evravan.pilotagepwa.Debugger;

public interface DebuggerNotifierReceiver {
    void onDebugReceive(Debugger.DebugType type, String tag, String message);
}
