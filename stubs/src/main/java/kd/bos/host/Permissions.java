// Stand-in for the platform's permission store: the grant table that data set-up fills. A user holds a
// permission item of an entity on the orgs granted, or on every org; nothing is granted by default.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;

public final class Permissions {
    private static final Map<String, Set<Long>> GRANTS = new HashMap<>();

    private Permissions() {
    }

    static synchronized void reset() {
        GRANTS.clear();
    }

    /** Grants the permission item of the entity to the user on the orgs given, or on every org when none is given. */
    public static synchronized void grant(long userId, String entity, String permItemId, Long... orgIds) {
        Set<Long> orgs = GRANTS.computeIfAbsent(key(userId, entity, permItemId), k -> new LinkedHashSet<>());
        if (orgIds.length == 0) {
            orgs.add(null);
        }
        for (Long org : orgIds) {
            orgs.add(org);
        }
    }

    public static synchronized HasPermOrgResult orgs(long userId, String entity, String permItemId) {
        Set<Long> orgs = GRANTS.getOrDefault(key(userId, entity, permItemId), new LinkedHashSet<>());
        ArrayList<Long> list = new ArrayList<>(orgs);
        list.remove(null);
        return new HasPermOrgResult(orgs.contains(null), list);
    }

    private static String key(long userId, String entity, String permItemId) {
        return userId + "|" + entity + "|" + permItemId;
    }
}
