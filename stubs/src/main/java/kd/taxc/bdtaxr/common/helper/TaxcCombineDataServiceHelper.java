// Replacement for the sibling module kd.taxc.bdtaxr: org queries combined with the user's permissions.
package kd.taxc.bdtaxr.common.helper;

import java.util.List;

import kd.bos.host.Permissions;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcCombineDataServiceHelper {
    /** The orgs in which the user holds the permission item on the entity (from the grant table). */
    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(long userId, String appId, String entityId, String permItemId) {
        return TaxResult.success(Permissions.orgs(userId, entityId, permItemId));
    }
}
