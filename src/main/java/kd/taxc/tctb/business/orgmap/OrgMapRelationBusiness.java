/*
 * Reads org map relations and tax categories. The relation query filters in the database by org
 * and date overlap. It then drops, in memory, rows with no mapped object and rows whose tax
 * category list leaves out the requested category. The category map indexes the loaded categories
 * by the text of a chosen field.
 */
package kd.taxc.tctb.business.orgmap;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org map relations: which business objects (and tax types) an org is mapped to under a mapping scheme.
 */
public class OrgMapRelationBusiness {
    public static final String ENTITY = "tctb_orgmaprelation";
    private static final String TAX_CATEGORY = "bd_taxcategory";

    /**
     * Tax categories keyed by the text of the key field. With all, every category; otherwise only the
     * enabled ones.
     */
    public static Map<String, DynamicObject> getTaxCategoryMap(String keyField, boolean all) {
        QFilter[] filters = all ? null : new QFilter[] {new QFilter("enable", "=", "1")};
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject category : BusinessDataServiceHelper.load(TAX_CATEGORY, "id,number,name", filters)) {
            // A repeated key keeps the last category loaded, since put replaces the earlier one.
            map.put(category.getString(keyField), category);
        }
        return map;
    }

    /** The relations of the mapping scheme, with their use org. */
    public static DynamicObject[] queryOrgMapRelationByGroupId(long groupId) {
        return BusinessDataServiceHelper.load(ENTITY, "id,group,useorg", new QFilter[] {new QFilter("group.id", "=", groupId)});
    }

    /**
     * The business objects mapped to the org, one row per mapped object: the mapping scheme
     * ("group", "group.mapobject.number", "group.mapobject.name") and the object
     * ("entryentity.businessid", "entryentity.businessnumber", "entryentity.businessname"). Only
     * relations in force somewhere in [from, to] (a blank start or end is open) and objects that
     * apply to the tax category (a row naming no tax category applies to all) are given.
     */
    public static DynamicObjectCollection queryOrgMapRelations(Long orgId, Long taxCategoryId, Date from, Date to) {
        // Overlap test: a relation is kept when it starts no later than to and ends no earlier
        // than from. For example, one running March to June overlaps a May to August range, but
        // one ending in April does not.
        QFilter[] filters = {new QFilter("useorg.id", "=", orgId),
            new QFilter("startdate", "is null", null).or(new QFilter("startdate", "<=", to)),
            new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", from))};
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
                "group,group.mapobject.number,group.mapobject.name,entryentity.businessid,entryentity.businessnumber,"
                        + "entryentity.businessname,entryentity.taxcategory",
                filters);
        // Rows are removed from the query result in place; nothing is reloaded.
        rows.removeIf(row -> {
            String categories = row.getString("entryentity.taxcategory");
            // The category field is a comma-separated id list matched as text: "101,205" keeps the
            // row for category 205 and drops it for 300. A row without a businessid is dropped
            // whatever its categories.
            return row.get("entryentity.businessid") == null || (categories != null && !categories.trim().isEmpty()
                    && !Arrays.asList(categories.split(",")).contains(String.valueOf(taxCategoryId)));
        });
        return rows;
    }
}
