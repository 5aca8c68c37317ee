/*
 * Keeps a process-wide list of observer records: object, method name, notification name and sender
 * filter. A post reaches each record whose name matches and whose filter is null or the same
 * sender object. Matches are collected under the class lock and called after it is released, so
 * observer code never runs while the list is locked. Dispatch also uses invoke for its delayed
 * calls.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * NSNotificationCenter: observers name a method, with no parameter or with the userInfo
 * Dictionary, called on the posting thread.
 */
public class NotificationCenter {
    private static final List<Object[]> observers = new ArrayList<>();

    public static synchronized void addObserver(Object observer, String method, String name, Object sender) {
        observers.add(new Object[] { observer, method, name, sender });
    }

    public static void postNotification(String name, Object sender, Dictionary userInfo) {
        List<Object[]> matching = new ArrayList<>();
        synchronized (NotificationCenter.class) {
            for (Object[] entry : observers) {
                if (name.equals(entry[2]) && (entry[3] == null || entry[3] == sender)) matching.add(entry);
            }
        }
        for (Object[] entry : matching) {
            invoke(entry[0], (String) entry[1], userInfo);
        }
    }

    /** Calls target.method(arg), or target.method() when it takes no parameter. */
    static void invoke(Object target, String name, Object arg) {
        // Searches the class and then its superclasses, and calls the first declared method with
        // that name and at most one parameter. A failing call is rethrown as a RuntimeException
        // around its cause; finding no method does nothing.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterTypes().length > 1) continue;
                try {
                    method.setAccessible(true);
                    if (method.getParameterTypes().length == 0) method.invoke(target);
                    else method.invoke(target, arg);
                    return;
                } catch (Exception e) {
                    throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
    }
}
