package com.kwai.opensdk.allin.internal.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the plugin instances by plugin interface. One instance is registered under every
 * interface its class implements, so e.g. one object serves both ISdk and IAddicted.
 */
public class PluginsManager {
    private static final PluginsManager instance = new PluginsManager();
    private final Map<Class<?>, List<Object>> plugins = new ConcurrentHashMap<>();

    public static PluginsManager getInstance() {
        return instance;
    }

    /** Registers the plugin under each interface of its class and superclasses. */
    public void register(Object plugin) {
        for (Class<?> type : interfacesOf(plugin.getClass())) {
            List<Object> list = plugins.get(type);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                plugins.put(type, list);
            }
            if (!list.contains(plugin)) {
                list.add(plugin);
            }
        }
    }

    /** The first plugin registered for the type, or null. */
    public <T> T getPluginInstance(Class<T> type) {
        List<Object> list = plugins.get(type);
        return list == null || list.isEmpty() ? null : type.cast(list.get(0));
    }

    /** Every plugin registered for the type, in registration order; never null. */
    public <T> List<T> getPluginList(Class<T> type) {
        List<Object> list = plugins.get(type);
        if (list == null) {
            return Collections.emptyList();
        }
        List<T> result = new ArrayList<>(list.size());
        for (Object plugin : list) {
            result.add(type.cast(plugin));
        }
        return result;
    }

    public void clear() {
        plugins.clear();
    }

    private static Set<Class<?>> interfacesOf(Class<?> type) {
        Set<Class<?>> result = new LinkedHashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            addInterfaces(c, result);
        }
        return result;
    }

    private static void addInterfaces(Class<?> type, Set<Class<?>> result) {
        for (Class<?> i : type.getInterfaces()) {
            if (result.add(i)) {
                addInterfaces(i, result);
            }
        }
    }
}
