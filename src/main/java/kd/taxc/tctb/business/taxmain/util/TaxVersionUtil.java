/*
 * Stores a version snapshot of each taxpayer main record in tctb_tax_main_ver. For each record,
 * saveTaxLastVersion counts the versions already stored for it to number the next one and stamps
 * it with the start of today. It turns the record's tax category cards into JSON content through
 * cards(). All versions built in one call are saved together by a single save after the loop, and
 * the caller gets each record's effective date back as text.
 */
package kd.taxc.tctb.business.taxmain.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.DateUtils;

/**
 * 纳税主体信息版本
 */
public class TaxVersionUtil {
    private static final String VERSION = "tctb_tax_main_ver";

    /**
     * Saves the next version of each record: its tax cards as they are now, effective from today.
     * Returns the effective date (yyyy-MM-dd) per record id.
     */
    public static Map<Long, String> saveTaxLastVersion(List<DynamicObject> taxMains) {
        Map<Long, String> effectiveDates = new HashMap<>();
        // Truncated to the first moment of the day, so every version made in this call has the
        // same effective date, and the returned text matches it.
        Date today = DateUtils.getDayFirst(new Date());
        List<DynamicObject> versions = new ArrayList<>();
        for (DynamicObject taxMain : taxMains) {
            long id = taxMain.getLong("id");
            DynamicObject version = BusinessDataServiceHelper.newDynamicObject(VERSION);
            version.set("orgid", taxMain.get("orgid"));
            version.set("taxmain", taxMain);
            // The next number is the stored count plus one. For example, a record with 2 stored
            // versions gets version 3.
            version.set("version", QueryServiceHelper.query(VERSION, "id", new QFilter[]{new QFilter("taxmain", "=", id)}).size() + 1);
            version.set("effectivedate", today);
            // The content is a JSON array holding one object per card row, in row order.
            version.set("content", JSON.toJSONString(cards(taxMain)));
            versions.add(version);
            effectiveDates.put(id, DateUtils.format(today));
        }
        SaveServiceHelper.save(versions.toArray(new DynamicObject[0]));
        return effectiveDates;
    }

    /**
     * Turns each card row into an insertion-ordered map of property name to string value. It
     * leaves out id and seq, so the snapshot holds only the card's own fields.
     */
    private static List<Map<String, String>> cards(DynamicObject taxMain) {
        List<Map<String, String>> cards = new ArrayList<>();
        for (DynamicObject card : taxMain.getDynamicObjectCollection("categoryentryentity")) {
            Map<String, String> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : card.getDynamicObjectType().getProperties()) {
                if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                    values.put(p.getName(), card.getString(p.getName()));
                }
            }
            cards.add(values);
        }
        return cards;
    }
}
