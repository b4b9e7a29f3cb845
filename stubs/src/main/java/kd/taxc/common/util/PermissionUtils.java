// Replacement for the sibling module kd.taxc.common: permission look-ups through the platform's permission service.
package kd.taxc.common.util;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {
    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityId, String permItemId, long userId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
    }
}
