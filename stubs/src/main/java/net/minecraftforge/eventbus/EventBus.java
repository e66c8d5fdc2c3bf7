// Stand-in for Forge's event bus implementation (net.minecraftforge.eventbus.EventBus; host type, own small dispatcher).
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A synchronous event bus. Listeners are kept in registration order and run by priority; a
 * listener for a superclass receives every subclass event. Cancelled events skip listeners that
 * did not ask for cancelled events. Registering or unregistering during a post affects later posts.
 */
public class EventBus implements IEventBus {
    private record Listener(Object owner, Class<?> eventType, Type genericFilter, EventPriority priority,
                            boolean receiveCanceled, long order, Consumer<Event> invoker) {
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Class<?>, List<Listener>> cache = new ConcurrentHashMap<>();
    private long counter;

    public EventBus() {
        this("bus");
    }

    public EventBus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A target that is already registered is not registered again (its listeners would run twice). */
    @Override
    public void register(Object target) {
        synchronized (this) {
            if (listeners.stream().anyMatch(l -> l.owner == target)) return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // This looks at declared methods of any access and makes them accessible below.
                // Forge looks only at public methods, so a private listener runs here but is
                // skipped there.
                if (m.isAnnotationPresent(SubscribeEvent.class) && !m.isBridge() && !m.isSynthetic()
                        && Modifier.isStatic(m.getModifiers()) == isClass
                        && methods.stream().noneMatch(o -> sameSignature(o, m))) {
                    methods.add(m);
                }
            }
            // A Class target gives only its own static methods here. Forge's getMethods also
            // yields public static methods that the class inherits from its superclasses.
            if (isClass) break;
        }
        for (Method m : methods) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event argument");
            }
            m.setAccessible(true);
            Type generic = null;
            if (GenericEvent.class.isAssignableFrom(params[0])
                    && m.getGenericParameterTypes()[0] instanceof ParameterizedType pt) {
                Type arg = pt.getActualTypeArguments()[0];
                generic = arg instanceof ParameterizedType inner ? inner.getRawType() : arg;
            }
            SubscribeEvent info = m.getAnnotation(SubscribeEvent.class);
            Object receiver = isClass ? null : target;
            add(target, params[0], generic, info.priority(), info.receiveCanceled(), event -> invoke(m, receiver, event));
        }
    }

    private static boolean sameSignature(Method a, Method b) {
        return a.getName().equals(b.getName()) && java.util.Arrays.equals(a.getParameterTypes(), b.getParameterTypes());
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void unregister(Object target) {
        if (listeners.removeIf(l -> l.owner == target)) cache.clear();
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == null || type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Cannot resolve the event type of listener " + consumer
                    + "; use addListener(priority, receiveCancelled, eventType, consumer)");
        }
        addTyped(priority, false, type, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        addTyped(priority, receiveCancelled, eventType, consumer);
    }

    @SuppressWarnings("unchecked")
    private void addTyped(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<?> consumer) {
        Consumer<Event> invoker = (Consumer<Event>) consumer;
        add(consumer, type, null, priority, receiveCanceled, invoker);
    }

    private synchronized void add(Object owner, Class<?> type, Type generic, EventPriority priority,
                                  boolean receiveCanceled, Consumer<Event> invoker) {
        listeners.add(new Listener(owner, type, generic, priority, receiveCanceled, counter++, invoker));
        cache.clear();
    }

    private List<Listener> listenersFor(Class<?> eventClass) {
        List<Listener> found = cache.get(eventClass);
        if (found != null) return found;
        synchronized (this) {
            List<Listener> list = new ArrayList<>();
            for (Listener l : listeners) {
                if (l.eventType.isAssignableFrom(eventClass)) list.add(l);
            }
            list.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
            List<Listener> fixed = List.copyOf(list);
            cache.put(eventClass, fixed);
            return fixed;
        }
    }

    @Override
    public boolean post(Event event) {
        Type generic = event instanceof GenericEvent<?> g ? g.getGenericType() : null;
        for (Listener l : listenersFor(event.getClass())) {
            if (l.genericFilter != null && !l.genericFilter.equals(generic)) continue;
            if (event.isCanceled() && !l.receiveCanceled) continue;
            event.setPhase(l.priority);
            l.invoker.accept(event);
        }
        return event.isCancelable() && event.isCanceled();
    }

}
