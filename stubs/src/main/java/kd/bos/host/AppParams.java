// Stand-in for the platform's parameter store: the values of each app's parameters per org, which data
// set-up fills. Nothing is set by default.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

public final class AppParams {
    private static final Map<String, Map<String, Object>> VALUES = new HashMap<>();

    private AppParams() {
    }

    static synchronized void reset() {
        VALUES.clear();
    }

    public static synchronized void set(String appId, long orgId, String name, Object value) {
        VALUES.computeIfAbsent(appId + "/" + orgId, k -> new HashMap<>()).put(name, value);
    }

    /** A copy of the parameters of the app in the org. */
    public static synchronized Map<String, Object> get(String appId, long orgId) {
        return new HashMap<>(VALUES.getOrDefault(appId + "/" + orgId, new HashMap<>()));
    }
}
