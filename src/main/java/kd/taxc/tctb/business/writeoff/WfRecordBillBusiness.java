/*
 * Finds the bill main entities able to store write-off records. It scans every bos_billmainentity
 * row and keeps those whose entity metadata has an entity keyed "entry".
 */
package kd.taxc.tctb.business.writeoff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which bills can store write-off records.
 */
public class WfRecordBillBusiness {
    /** The entry of a record bill that holds one row per write-off record; record groups take their fields from it. */
    private static final String RECORD_ENTRY = "entry";

    /**
     * The ids (as text) of the main bill entities that can store write-off records: those whose
     * metadata has the record entry "entry".
     */
    public static List<String> getWriteOffRecordBills() {
        List<String> bills = new ArrayList<>(16);
        // The null filter reads every row. Each bill's metadata is then fetched by its number, so
        // the cost grows with the number of bills.
        for (DynamicObject bill : QueryServiceHelper.query("bos_billmainentity", "id,number", null)) {
            if (EntityMetadataCache.getDataEntityType(bill.getString("number")).getAllEntities().containsKey(RECORD_ENTRY)) {
                // The id is returned as text via String.valueOf.
                bills.add(String.valueOf(bill.get("id")));
            }
        }
        return bills;
    }
}
