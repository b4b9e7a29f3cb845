// Replacement for the sibling module kd.taxc.common: org look-ups.
package kd.taxc.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgServiceHelper {
    /** The business units with the ids (id, name, number). */
    public static DynamicObject[] getOrgListByIds(List<Long> orgIds) {
        return BusinessDataServiceHelper.load("bos_org", "id,name,number", new QFilter("id", "in", orgIds).toArray());
    }
}
