/*
 * Calls a method by name on the main thread after a delay, and lets matching calls be cancelled
 * before they run. Each request is kept in the shared pending list as target, method name,
 * argument, runnable and handler. The runnable removes its own record when it fires. Cancelling
 * matches the target by identity and the argument by equals.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * performSelector:afterDelay: — calls a named method of the target on the main thread later.
 */
public class Dispatch {
    private static final List<Object[]> pending = new ArrayList<>();

    public static void performSelectorAfterDelay(Object target, String method, Object arg, float seconds) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Object[] entry = new Object[] { target, method, arg, null, handler };
        Runnable runnable = () -> {
            synchronized (pending) {
                pending.remove(entry);
            }
            NotificationCenter.invoke(target, method, arg);
        };
        entry[3] = runnable;
        synchronized (pending) {
            pending.add(entry);
        }
        // Seconds become milliseconds; for example, 0.25 gives 250 ms, and fractions below 1 ms
        // are dropped.
        handler.postDelayed(runnable, (long) (seconds * 1000));
    }

    public static void cancelPreviousPerformRequestsWithSelector(Object target, String method, Object arg) {
        synchronized (pending) {
            for (Object[] entry : new ArrayList<>(pending)) {
                if (entry[0] == target && entry[1].equals(method) && Objects.equals(entry[2], arg)) {
                    ((Handler) entry[4]).removeCallbacks((Runnable) entry[3]);
                    pending.remove(entry);
                }
            }
        }
    }
}
