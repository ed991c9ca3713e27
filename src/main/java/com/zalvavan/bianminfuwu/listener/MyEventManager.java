/*
 * Singleton registry of listeners keyed by event name. postMsg builds one MyEvent and calls
 * onChange on every listener under that name, on the caller's thread, in registration order.
 */
package com.zalvavan.bianminfuwu.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 按事件名登记监听器, postMsg 把事件交给该名下的每个监听器
 */
public class MyEventManager {
    private static MyEventManager myEventManager = new MyEventManager();
    private Map<String, List<MyListener>> listeners = new ConcurrentHashMap<String, List<MyListener>>();

    public static MyEventManager getMyEventManager() {
        return myEventManager;
    }

    /**
     * Adding the same listener twice under one name makes it fire twice per post.
     */
    public void addListener(MyListener listener, String name) {
        List<MyListener> list = listeners.get(name);
        if (list == null) {
            list = new CopyOnWriteArrayList<MyListener>();
            listeners.put(name, list);
        }
        list.add(listener);
    }

    /**
     * Removes at most one occurrence from each name's list. Lists left empty stay in the map.
     */
    public void removeListener(MyListener listener) {
        for (List<MyListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public static void postMsg(Object data, String name) {
        List<MyListener> list = myEventManager.listeners.get(name);
        if (list == null) {
            return;
        }
        MyEvent event = new MyEvent(name, data);
        // Iterates over a copy, so listeners added or removed inside onChange take effect from the
        // next post.
        for (MyListener listener : new ArrayList<MyListener>(list)) {
            listener.onChange(event);
        }
    }
}
