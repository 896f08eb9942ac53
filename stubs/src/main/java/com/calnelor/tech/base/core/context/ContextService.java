// Stand-in for the host SDK: the request-scoped context map, one per thread.
package com.calnelor.tech.base.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Thread-bound context map (tenant code and per-request flags).
 */
public class ContextService {

    private final ThreadLocal<Map<String, Object>> context = ThreadLocal.withInitial(HashMap::new);

    /**
     * The live context map of the current thread; writes to it stay in the context.
     */
    public Map<String, Object> getAll() {
        return context.get();
    }

    /**
     * Puts the value under the key's name.
     */
    public void set(ContextKeys.StringKeys key, String value) {
        context.get().put(key.name(), value);
    }

    /**
     * Drops everything the current thread holds.
     */
    public void clear() {
        context.remove();
    }
}
