// Stand-in for the platform's basedata reference check: whether any saved object refers to a basedata record.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.BasedataEntityType;
import kd.bos.host.Store;

public final class BaseDataRefrenceHelper {
    private BaseDataRefrenceHelper() {
    }

    public static boolean isRefrenced(BasedataEntityType type, Object pk) {
        return Store.isReferenced(type.getName(), pk);
    }
}
