// Replacement for the sibling module kd.taxc.common: permission checks of the current user on a form.
package kd.taxc.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {
    /** Whether the current user holds the permission item on the view's form, in the form's app. */
    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        String appId = view.getFormShowParameter().getAppId();
        if (appId == null) {
            appId = view.getModel().getDataEntityType().getAppId();
        }
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, view.getFormId(), permItemId);
    }
}
