/*
 * Queues waiting initial sync tasks (tctb_init_synctask rows with status WAITING) for the enabled
 * tax cards of a taxpayer main record. The caller passes the card collection, whose parent
 * supplies the record. Each enabled card's tax type is checked against the waiting tasks already
 * stored for that record, and the new tasks are saved together at the end. A task in any status
 * other than WAITING does not block a new one.
 */
package kd.taxc.tctb.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 税种初始化同步
 */
public class UpgradeUtil {
    public static final String SYNC_TASK = "tctb_init_synctask";
    public static final String WAITING = "0";
    public static final String DONE = "1";

    /**
     * Queues the initial sync task of each enabled tax card of the record that owns the cards, unless
     * one is already waiting for that tax type.
     */
    public static void executeInitSyncTask(DynamicObjectCollection categoryEntries) {
        Object taxMain = categoryEntries.getParent();
        // A collection whose parent is not a DynamicObject queues nothing.
        if (!(taxMain instanceof DynamicObject)) {
            return;
        }
        Object taxMainId = ((DynamicObject) taxMain).getPkValue();
        List<DynamicObject> tasks = new ArrayList<>();
        for (DynamicObject card : categoryEntries) {
            String taxType = card.getString("taxtype");
            // Only cards whose enable is "1" qualify.
            if ("1".equals(card.getString("enable")) && !QueryServiceHelper.exists(SYNC_TASK, new QFilter[]{
                    new QFilter("taxmain", "=", taxMainId), new QFilter("taxtype", "=", taxType), new QFilter("status", "=", WAITING)})) {
                DynamicObject task = BusinessDataServiceHelper.newDynamicObject(SYNC_TASK);
                task.set("taxmain", taxMain);
                task.set("taxtype", taxType);
                task.set("status", WAITING);
                tasks.add(task);
            }
        }
        // One save for all tasks; the array is empty when no card qualifies.
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
    }
}
