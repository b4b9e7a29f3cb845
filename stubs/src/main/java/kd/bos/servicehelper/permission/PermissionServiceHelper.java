// Stand-in for the platform's permission service: answers from the grant table (kd.bos.host.Permissions).
package kd.bos.servicehelper.permission;

import kd.bos.host.Permissions;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** 1 when the user holds the permission item on the entity in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return Permissions.orgs(userId, entityNum, permItemId).contains(orgId) ? 1 : 0;
    }
}
