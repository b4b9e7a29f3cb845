// Replacement for the sibling module kd.taxc.bdtaxr: the session user's permitted orgs on a form's entity.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                view.getFormShowParameter().getAppId(), view.getEntityId(), permItemId);
    }
}
