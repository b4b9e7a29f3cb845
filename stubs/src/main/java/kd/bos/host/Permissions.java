// Stand-in for the platform's permission store: the grant table that data set-up fills. Nothing is
// granted by default.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Permissions {
    private static final Map<String, Set<Long>> GRANTS = new HashMap<>();

    private Permissions() {
    }

    static synchronized void reset() {
        GRANTS.clear();
    }

    /** Grants the user the permission item on the entity in the orgs. */
    public static synchronized void grant(long userId, String entityId, String permItemId, Long... orgIds) {
        GRANTS.computeIfAbsent(key(userId, entityId, permItemId), k -> new LinkedHashSet<>()).addAll(Arrays.asList(orgIds));
    }

    /** The orgs in which the user holds the permission item on the entity. */
    public static synchronized List<Long> orgs(long userId, String entityId, String permItemId) {
        return new ArrayList<>(GRANTS.getOrDefault(key(userId, entityId, permItemId), new LinkedHashSet<>()));
    }

    private static String key(long userId, String entityId, String permItemId) {
        return userId + "/" + entityId + "/" + permItemId;
    }
}
