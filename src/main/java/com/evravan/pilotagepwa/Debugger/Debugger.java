package com.evravan.pilotagepwa.Debugger;

import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide log relay: every message goes to logcat and then to each subscriber in registration
 * order.
 */
public class Debugger {
    private static Debugger instance = null;
    // Subscribed, dropped and iterated on several threads, hence a copy-on-write list.
    private final List<DebuggerNotifierReceiver> subscribers = new CopyOnWriteArrayList<>();

    public static Debugger getInstance() {
        if (instance == null) instance = new Debugger();
        return instance;
    }

    /**
     * getInstance must have run before this, since it uses the stored instance directly.
     */
    public static void subscribe(DebuggerNotifierReceiver subscriber) {
        instance.subscribers.add(subscriber);
    }

    public static void unsubscribe(DebuggerNotifierReceiver subscriber) {
        instance.subscribers.remove(subscriber);
    }

    /**
     * Subscribers are called in the order they subscribed. The iterator walks a snapshot, so a
     * failing subscriber can be dropped mid-loop.
     */
    private void broadcast(DebugType type, String tag, String message) {
        Iterator<DebuggerNotifierReceiver> iterator = subscribers.iterator();
        while (iterator.hasNext()) {
            DebuggerNotifierReceiver sub = iterator.next();

            try {
                sub.onDebugReceive(type, tag, message);
            } catch (Exception e) {
                // Drop subscribers that fail to receive
                subscribers.remove(sub);
            }
        }
    }

    /**
     * Logcat is written before subscribers are notified, so the line is kept even if every
     * subscriber fails.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        instance.broadcast(DebugType.DEBUG, tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        instance.broadcast(DebugType.ERROR, tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        instance.broadcast(DebugType.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        instance.broadcast(DebugType.WARNING, tag, msg);
    }

    public enum DebugType {
        INFO,
        ERROR,
        DEBUG,
        WARNING
    }
}
