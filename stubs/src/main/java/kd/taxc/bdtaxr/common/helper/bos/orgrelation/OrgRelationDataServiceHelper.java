// Replacement for the sibling module kd.taxc.bdtaxr: relations between tax orgs and other org kinds.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class OrgRelationDataServiceHelper {
    /** The accounting orgs related to the tax org (bastax_orgrelation rows). */
    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgId(Long taxcOrgId) {
        List<Long> ids = QueryServiceHelper.query("bastax_orgrelation", "accountingorg.id",
                new QFilter("taxorg.id", "=", taxcOrgId).toArray()).stream()
                .map(row -> row.getLong("accountingorg.id")).distinct().collect(Collectors.toList());
        return TaxResult.success(ids);
    }
}
