/*
 * Background service that copies the VAT taxpayer type from China taxpayer main records onto their
 * business unit orgs once each record's effective date has arrived. It parses the JSON parameter
 * and checks each listed id against the date map. For records that are due, it loads the record's
 * cards and updates the org only when an enabled VAT card gives a known type. Records not yet due
 * are skipped.
 */
package kd.taxc.tctb.business.taxcmain.mservice;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.common.util.DateUtils;

/**
 * 更新业务单元的纳税人类型（服务 UpdateBusinessUnitTaxpayerTypeMServiceImpl，应用 tctb）
 */
public class UpdateBusinessUnitTaxpayerTypeMServiceImpl {
    /**
     * The parameter holds chinaTaxMainId (comma-joined China record ids, empty when none) and effectiveDateMap (JSON text: record
     * id to yyyy-MM-dd). Each record with an effective date that has come gives its org (the business
     * unit) the taxpayer type of its enabled VAT card: "1" general, "2" small-scale.
     */
    public void execute(String param) {
        JSONObject json = JSON.parseObject(param);
        Map<Long, String> effectiveDates = JSON.parseObject(json.getString("effectiveDateMap"), new TypeReference<Map<Long, String>>() {
        });
        Date today = new Date();
        // StringUtils.split drops empty tokens, so an empty id list runs no iteration and a
        // doubled comma adds no blank id.
        for (String id : StringUtils.split(json.getString("chinaTaxMainId"), ',')) {
            String effectiveDate = effectiveDates.get(Long.valueOf(id));
            // An id missing from the date map is skipped. A date after the current moment is
            // skipped, and any date at or before it is processed.
            if (effectiveDate == null || DateUtils.stringToDate(effectiveDate).after(today)) {
                continue;
            }
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(TaxcMainConstant.ENTITYNAME, "id,orgid,categoryentryentity",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
            // A missing record, or one without a usable VAT card, leaves the org unchanged.
            String type = taxMain == null ? null : taxpayerType(taxMain);
            if (type != null) {
                // The org is loaded from bos_org by its primary key and updated on its own, so
                // each due record costs two loads and one update.
                DynamicObject org = BusinessDataServiceHelper.loadSingle(taxMain.getLong("orgid.id"), "bos_org");
                org.set("taxpayertype", type);
                SaveServiceHelper.update(org);
            }
        }
    }

    private static String taxpayerType(DynamicObject taxMain) {
        for (DynamicObject card : taxMain.getDynamicObjectCollection("categoryentryentity")) {
            // Only the first enabled VAT card decides the result. Any taxpayer type other than
            // ybnsr or xgmnsr on it gives null, and later VAT cards are never examined.
            if ("zzs".equals(card.getString("taxtype")) && "1".equals(card.getString("enable"))) {
                return "ybnsr".equals(card.getString("taxpayertype")) ? "1" : "xgmnsr".equals(card.getString("taxpayertype")) ? "2" : null;
            }
        }
        return null;
    }
}
