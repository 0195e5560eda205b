/*
 * Keeps one manager per concrete class in a static map. A manager is created by reflection on the
 * first request, under a class-wide lock.
 */
package base;

import java.util.HashMap;

/**
 * Base of the SDK's manager singletons: one instance per subclass, made through its public
 * no-arg constructor on first request.
 */
public class BaseManager {
    private static final HashMap<Class<?>, BaseManager> instances = new HashMap<>();

    public static synchronized BaseManager getInstance(Class<? extends BaseManager> type) {
        BaseManager manager = instances.get(type);
        if (manager == null) {
            try {
                // Needs a public no-arg constructor. A missing or throwing one becomes an
                // IllegalStateException and nothing is stored, so the next call tries again.
                manager = type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + type.getName(), e);
            }
            instances.put(type, manager);
        }
        return manager;
    }
}
