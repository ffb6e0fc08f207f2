// Stand-in for Fabric API's Event, for running MusiMenu outside the game: listeners registered with it,
// all called through its invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** The invoker factory makes, from the live list of listeners, one listener that calls them all in order. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The game fires the event through this. */
    public T invoker() {
        return invoker;
    }
}
