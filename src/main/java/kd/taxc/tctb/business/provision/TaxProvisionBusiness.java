/*
 * Reads one record of any entity by id as a flat row holding only the requested fields, for
 * callers that know the entity number only at run time.
 */
package kd.taxc.tctb.business.provision;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads of the data behind provision records. */
public class TaxProvisionBusiness {
    /** The fields of one record of the entity, as a flat row, or null. */
    public static DynamicObject queryOneEntityData(String entity, String fields, Long id) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter[] {new QFilter("id", "=", id)});
    }
}
