/*
 * Reads provision records to find their provision plan and to notify each record's creator after
 * audit or unaudit. Messages are built per record and sent one by one through the message center.
 */
package kd.taxc.tctb.business.provision;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Provision records (itp_proviston_taxes): their provision plan, and the message on audit and unaudit. */
public class TaxprovisionTaxesBusiness {
    private static final String ENTITY = "itp_proviston_taxes";

    /** The provision plan (itp_proviston_plan) of the record, or null. */
    public static DynamicObject getTaxplanByJtd(Long provisionId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(ENTITY, "id,taxplan", new QFilter[] {new QFilter("id", "=", provisionId)});
        return record == null ? null : record.getDynamicObject("taxplan");
    }

    /** Tells the creator of each record that it was audited or unaudited. */
    public static void sendMessage(Object[] pks, String operateKey) {
        // Any operate key other than audit, ignoring case, gets the unaudit title.
        boolean audit = "audit".equalsIgnoreCase(operateKey);
        String title = audit ? ResManager.loadKDString("计提记录已审核", "TaxprovisionTaxesBusiness_0", "taxc-tctb-business")
                : ResManager.loadKDString("计提记录已反审核", "TaxprovisionTaxesBusiness_1", "taxc-tctb-business");
        // Ids that no longer exist give no row, so no message is sent for them.
        for (DynamicObject record : BusinessDataServiceHelper.load(ENTITY, "id,billno,creator", new QFilter[] {new QFilter("id", "in", pks)})) {
            MessageInfo message = new MessageInfo();
            message.setTitle(title);
            // The bill number fills the first slot and the title the second.
            message.setContent(ResManager.loadKDString("计提记录%s：%s。", "TaxprovisionTaxesBusiness_2", "taxc-tctb-business",
                    record.getString("billno"), title));
            message.setUserIds(Collections.singletonList(record.getLong("creator.id")));
            // Entity number, record id and operate key tie the message back to the record and the
            // operation that caused it.
            message.setEntityNumber(ENTITY);
            message.setBizDataId((Long) record.getPkValue());
            message.setOperation(operateKey);
            MessageCenterServiceHelper.sendMessage(message);
        }
    }
}
