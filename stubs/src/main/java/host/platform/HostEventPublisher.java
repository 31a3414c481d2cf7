/* Host stand-in: the event publisher. Calls the @EventListener methods of registered objects. */
package host.platform;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class HostEventPublisher implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(HostEventPublisher.class);

    /** Listener object (by identity) -> its @EventListener methods. */
    private final Map<Object, List<Method>> listeners = new IdentityHashMap<>();
    private final ExecutorService asyncExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "host-async-events");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void register(Object listener) {
        Objects.requireNonNull(listener, "listener");
        List<Method> methods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && !method.isBridge() && seen.add(signature)) {
                    method.setAccessible(true);
                    methods.add(method);
                }
            }
        }
        if (methods.isEmpty()) {
            throw new IllegalArgumentException("No @EventListener method on " + listener.getClass().getName());
        }
        synchronized (listeners) {
            listeners.put(listener, methods);
        }
    }

    @Override
    public void unregister(Object listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Events of a class marked @AsynchronousPreferred go to one background thread, in order; others run now. */
    @Override
    public void publish(Object event) {
        Objects.requireNonNull(event, "event");
        if (event.getClass().isAnnotationPresent(AsynchronousPreferred.class)) {
            asyncExecutor.execute(() -> deliver(event));
        } else {
            deliver(event);
        }
    }

    /** Waits until the asynchronous events published so far have been delivered (for tests and the launcher). */
    public boolean awaitAsyncEvents(long timeout, TimeUnit unit) {
        Future<?> marker = asyncExecutor.submit(() -> { });
        try {
            marker.get(timeout, unit);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void shutdown() {
        asyncExecutor.shutdownNow();
    }

    private void deliver(Object event) {
        List<Map.Entry<Object, List<Method>>> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners.entrySet());
        }
        for (Map.Entry<Object, List<Method>> entry : snapshot) {
            for (Method method : entry.getValue()) {
                if (method.getParameterTypes()[0].isAssignableFrom(event.getClass())) {
                    try {
                        method.invoke(entry.getKey(), event);
                    } catch (InvocationTargetException e) {
                        log.error("Listener {} failed on {}", method, event.getClass().getName(), e.getCause());
                    } catch (Exception e) {
                        log.error("Cannot call listener {}", method, e);
                    }
                }
            }
        }
    }
}
