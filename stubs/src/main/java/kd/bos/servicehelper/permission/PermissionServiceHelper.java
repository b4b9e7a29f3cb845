// Stand-in for the platform's permission service: answers from the grant table (kd.bos.host.Permissions).
package kd.bos.servicehelper.permission;

import kd.bos.context.RequestContext;
import kd.bos.host.Permissions;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** Whether the user holds the permission item of the entity on the session's org. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult orgs = getAllPermOrgs(userId, appId, entityNum, permItemId);
        return orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(RequestContext.get().getOrgId());
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        // appId is ignored: grants are looked up by user, entity and permission item alone.
        return new HasPermOrgResult(Permissions.allOrgs(userId, entityNum, permItemId),
                Permissions.orgs(userId, entityNum, permItemId));
    }

    /** 1 when the user holds the permission item of the entity in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult orgs = getAllPermOrgs(userId, appId, entityNum, permItemId);
        return orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }
}
