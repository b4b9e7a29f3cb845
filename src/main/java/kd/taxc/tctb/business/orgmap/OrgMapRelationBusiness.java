package kd.taxc.tctb.business.orgmap;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织映射关系【tctb_orgmaprelation】查询
 */
public class OrgMapRelationBusiness {
    private static final String ENTITY = "tctb_orgmaprelation";

    /**
     * The business objects mapped to the org, one row per mapped object: the mapping scheme
     * ("group", "group.mapobject.number", "group.mapobject.name") and the object
     * ("entryentity.businessid", "entryentity.businessnumber", "entryentity.businessname"). Only
     * relations in force somewhere in [from, to] (a blank start or end is open) and objects that
     * apply to the tax category (a row naming no tax category applies to all) are given.
     */
    public static DynamicObjectCollection queryOrgMapRelations(Long orgId, Long taxCategoryId, Date from, Date to) {
        QFilter[] filters = {new QFilter("useorg.id", "=", orgId),
            new QFilter("startdate", "is null", null).or(new QFilter("startdate", "<=", to)),
            new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", from))};
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
                "group,group.mapobject.number,group.mapobject.name,entryentity.businessid,entryentity.businessnumber,"
                        + "entryentity.businessname,entryentity.taxcategory",
                filters);
        rows.removeIf(row -> {
            String categories = row.getString("entryentity.taxcategory");
            return row.get("entryentity.businessid") == null || (categories != null && !categories.trim().isEmpty()
                    && !Arrays.asList(categories.split(",")).contains(String.valueOf(taxCategoryId)));
        });
        return rows;
    }
}
