package com.kwai.opensdk.allin.internal.event;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SDK-wide event bus. An event is an interface in {@code event.event}; subscribers register an
 * object implementing it, and {@code post(Event.class).method(args)} calls that method on every
 * registered subscriber of the interface, in registration order.
 */
public class KwaiEventCenter {

    private static final KwaiEventCenter INSTANCE = new KwaiEventCenter();

    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    private KwaiEventCenter() {
    }

    public static KwaiEventCenter getInstance() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        if (subscriber != null && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * Returns a proxy of the event interface; each call on it reaches every subscriber of that
     * interface. A subscriber that throws is logged and the others still get the event.
     */
    @SuppressWarnings("unchecked")
    public <T> T post(final Class<T> event) {
        return (T) Proxy.newProxyInstance(event.getClassLoader(), new Class<?>[]{event}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                for (Object subscriber : subscribers) {
                    if (event.isInstance(subscriber)) {
                        try {
                            method.invoke(subscriber, args);
                        } catch (Exception e) {
                            Flog.e("KwaiEventCenter", event.getSimpleName() + "." + method.getName() + " failed: " + e);
                        }
                    }
                }
                return null;
            }
        });
    }
}
