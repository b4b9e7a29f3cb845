package kd.taxc.tctb.business.orgmap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
            map.put(category.getString(keyField), category);
        }
        return map;
    }

    /** The relations of the mapping scheme, with their use org. */
    public static DynamicObject[] queryOrgMapRelationByGroupId(long groupId) {
        return BusinessDataServiceHelper.load(ENTITY, "id,group,useorg", new QFilter[] {new QFilter("group.id", "=", groupId)});
    }
}
