// Replacement for the sibling module kd.taxc.common: permission look-ups through the platform's permission service.
package kd.taxc.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {
    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityId, String permItemId, long userId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
    }

    /** Whether the current user holds the permission item on the view's form. */
    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                view.getFormShowParameter().getAppId(), view.getFormId(), permItemId);
    }
}
