// Stand-in for the platform's permission service: a grant table of (user, app, form, permission item)
// that data set-up fills; nothing is granted by default.
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

public final class PermissionServiceHelper {
    private static final Set<String> GRANTS = new HashSet<>();

    private PermissionServiceHelper() {
    }

    public static synchronized void grant(long userId, String appId, String formId, String permItemId) {
        GRANTS.add(key(userId, appId, formId, permItemId));
    }

    public static synchronized void reset() {
        GRANTS.clear();
    }

    public static synchronized boolean checkPermission(long userId, String appId, String formId, String permItemId) {
        return GRANTS.contains(key(userId, appId, formId, permItemId));
    }

    private static String key(long userId, String appId, String formId, String permItemId) {
        return userId + "|" + appId + "|" + formId + "|" + permItemId;
    }
}
