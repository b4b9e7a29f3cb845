/*
 * Loads taxpayer main records, either by id or by org plus taxation system for corporate income
 * tax ("qysds"). The two org-based loaders differ only in matching orgs by id or by number. Both
 * share one private query that selects records holding a qysds card, then trims each record's card
 * rows in memory.
 */
package kd.taxc.tctb.business.taxcmain;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;

/**
 * 纳税主体信息查询
 */
public class TaxcMainBusiness {
    private static final String QYSDS = "qysds";

    /** The taxpayer main records with these ids, with their org, taxation system and tax cards. */
    public static DynamicObject[] getTaxMainInfoByIds(List<Long> ids) {
        return BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME, "id,orgid,taxationsys,categoryentryentity",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * The taxpayer main records of the orgs (by id) under the taxation system that hold a corporate
     * income tax card; each keeps only that card in categoryentryentity.
     */
    public static DynamicObject[] loadTaxcMainQysdsByOrgIds(List<Long> orgIds, Long taxationsysId) {
        return loadTaxcMainQysds(new QFilter("orgid.id", "in", orgIds), taxationsysId);
    }

    /** As loadTaxcMainQysdsByOrgIds, for the orgs with these numbers. */
    public static DynamicObject[] loadTaxcMainQysdsByOrgNums(List<String> orgNumbers, Long taxationsysId) {
        return loadTaxcMainQysds(new QFilter("orgid.number", "in", orgNumbers), taxationsysId);
    }

    private static DynamicObject[] loadTaxcMainQysds(QFilter orgFilter, Long taxationsysId) {
        // The filters are combined with AND. A record passes when its org matches, its taxation
        // system equals taxationsysId and at least one of its card rows has tax type qysds.
        QFilter[] filters = {orgFilter, new QFilter("taxationsys.id", "=", taxationsysId),
            new QFilter("categoryentryentity.taxtype", "=", QYSDS)};
        DynamicObject[] mains = BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME,
                "id,orgid,taxorg,categoryentryentity.taxtype,categoryentryentity.residenttype,categoryentryentity.levytype",
                filters);
        for (DynamicObject main : mains) {
            // Non-qysds rows are dropped only from these loaded objects. This leaves
            // categoryentryentity holding just the corporate income tax rows; nothing is saved
            // here.
            main.getDynamicObjectCollection("categoryentryentity").removeIf(row -> !QYSDS.equals(row.getString("taxtype")));
        }
        return mains;
    }
}
