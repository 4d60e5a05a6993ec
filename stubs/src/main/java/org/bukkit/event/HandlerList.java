// Stand-in for the Bukkit API (no registry serves it): the handler methods registered for one event class.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(Listener listener, Method method) {
        handlers.add(Map.entry(listener, method));
    }

    /** Calls each handler; one that throws is reported and the others still run. */
    public void call(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) {
            list.handlers.removeIf(handler -> handler.getKey() == listener);
        }
    }
}
