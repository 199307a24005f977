// Stand-in for the game SDK's module registry (the program that loads this module): services kept by their interface.
package com.bytedance.ttgame.library.module_manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleManager {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> void registerService(Class<T> clazz, T service) {
        services.put(clazz, clazz.cast(service));
    }

    public static <T> T getService(Class<T> clazz) {
        return clazz.cast(services.get(clazz));
    }
}
