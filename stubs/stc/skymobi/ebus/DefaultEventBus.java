/*
 * Stand-in for the outside stc.skymobi.ebus package (no registry serves it): hands each fired
 * event's arguments, in the firing thread, to every listener registered for that event name.
 */
package stc.skymobi.ebus;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class DefaultEventBus implements EventBus {

    private final ConcurrentMap<String, List<Consumer<Object[]>>> listeners =
            new ConcurrentHashMap<String, List<Consumer<Object[]>>>();

    public void register(String event, Consumer<Object[]> listener) {
        listeners.computeIfAbsent(event, name -> new CopyOnWriteArrayList<Consumer<Object[]>>()).add(listener);
    }

    @Override
    public void fireEvent(String event, Object[] args) {
        List<Consumer<Object[]>> registered = listeners.get(event);
        if (null != registered) {
            for (Consumer<Object[]> listener : registered) {
                listener.accept(args);
            }
        }
    }
}
