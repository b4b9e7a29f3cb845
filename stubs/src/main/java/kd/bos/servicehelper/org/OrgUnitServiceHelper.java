// Stand-in for the platform's org service: the root org is the first saved org without a parent.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        DynamicObject root = BusinessDataServiceHelper.loadSingle("bos_org", "id", new QFilter[] {QFilter.isNull("parent")});
        return root == null ? 0L : root.getLong("id");
    }
}
