/*
 * Loads mapping entities with their name and both map object fields, either all of them or only
 * those whose ids are given.
 */
package kd.taxc.tctb.business.orgmap;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Mapping entities: a mapping property (auxiliary property) and the entity object it maps to.
 */
public class OrgMapBusiness {
    public static final String ENTITY = "tctb_orgmapentity";

    /** The mapping entities with these ids; null means all of them. */
    public static DynamicObject[] queryOrgMapByIds(List<Long> ids) {
        // A null filter array loads with no condition, while an empty list still builds an in
        // filter.
        QFilter[] filters = ids == null ? null : new QFilter[] {new QFilter("id", "in", ids)};
        return BusinessDataServiceHelper.load(ENTITY, "id,name,mapobject,mapobjectnew", filters);
    }
}
