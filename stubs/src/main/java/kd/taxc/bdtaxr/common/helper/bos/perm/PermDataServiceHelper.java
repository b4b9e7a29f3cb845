// Replacement for the sibling module kd.taxc.bdtaxr: the orgs on which a user holds a permission item.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class PermDataServiceHelper {
    /** The permitted org ids; every org when the user holds the item on all orgs. */
    public static TaxResult<List<Long>> getAllPermOrgs(long userId, String appId, String formId, String permItemId) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, permItemId);
        if (!orgs.hasAllOrgPerm()) {
            return TaxResult.success(orgs.getHasPermOrgs());
        }
        return TaxResult.success(QueryServiceHelper.query("bos_org", "id", null).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList()));
    }
}
