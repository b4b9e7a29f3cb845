// Stand-in for the platform's permission store: the grant table that data set-up fills. A user holds a
// permission item of an entity in the orgs granted, or in every org; nothing is granted by default.
package kd.bos.host;

import java.util.ArrayList;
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

    /** Grants the user the permission item on the entity in the orgs, or in every org when none is given. */
    public static synchronized void grant(long userId, String entityId, String permItemId, Long... orgIds) {
        Set<Long> orgs = GRANTS.computeIfAbsent(key(userId, entityId, permItemId), k -> new LinkedHashSet<>());
        if (orgIds.length == 0) {
            orgs.add(null);
        }
        for (Long org : orgIds) {
            orgs.add(org);
        }
    }

    /** The orgs in which the user was granted the permission item on the entity. */
    public static synchronized List<Long> orgs(long userId, String entityId, String permItemId) {
        List<Long> orgs = new ArrayList<>(GRANTS.getOrDefault(key(userId, entityId, permItemId), new LinkedHashSet<>()));
        orgs.remove(null);
        return orgs;
    }

    /** Whether the user holds the permission item on the entity in every org. */
    public static synchronized boolean allOrgs(long userId, String entityId, String permItemId) {
        return GRANTS.getOrDefault(key(userId, entityId, permItemId), new LinkedHashSet<>()).contains(null);
    }

    private static String key(long userId, String entityId, String permItemId) {
        return userId + "/" + entityId + "/" + permItemId;
    }
}
