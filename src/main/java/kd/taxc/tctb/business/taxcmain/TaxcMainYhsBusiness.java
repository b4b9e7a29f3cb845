/*
 * Turns stamp-duty rows, from either a taxpayer main record or the stamp-duty dialog, into plain
 * maps and validates them. Both sources go through getInfo, so validate always reads the same
 * keys: row, taxrate, taxratename, effectivedate and expirydate. validate returns a result for
 * every row, checking the row's own dates before comparing it with the rows above. The sub-item
 * lock check is separate and queries tpo_zszm by the tax item number.
 */
package kd.taxc.tctb.business.taxcmain;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.util.DateUtils;

/**
 * 印花税税种信息
 */
public class TaxcMainYhsBusiness {
    /** The stamp-duty rows (yhsentity) of a taxpayer main record, as getInfo rows. */
    public static List<Map<String, Object>> getInfoFromTaxMain(DynamicObject taxMain) {
        return getInfo(taxMain.getDynamicObjectCollection("yhsentity"));
    }

    /** The rows (entryentity) of the stamp-duty dialog tctb_yhs_dialog, as getInfo rows. */
    public static List<Map<String, Object>> getInfoFromYhsEdit(DynamicObject yhsEdit) {
        return getInfo(yhsEdit.getDynamicObjectCollection("entryentity"));
    }

    /** Whether the sub-item (zszm) is locked for the tax item: the item has no sub-items to pick from. */
    public static boolean isZszmDisableEdit(String taxrateNumber) {
        // exists only asks whether any sub-item has this item as its parent, so true here means
        // none was found.
        return !QueryServiceHelper.exists("tpo_zszm", new QFilter[]{new QFilter("parent.number", "=", taxrateNumber)});
    }

    /** One map per row: its row number, the tax item's id and name, and the effective and expiry dates. */
    private static List<Map<String, Object>> getInfo(DynamicObjectCollection rows) {
        List<Map<String, Object>> infos = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> info = new HashMap<>(8);
            // The 1-based index is stored so that messages cite the row as the user sees it, not
            // its list position.
            info.put("row", i + 1);
            info.put("taxrate", row.getLong("taxrate.id"));
            info.put("taxratename", row.getString("taxrate.name"));
            info.put("effectivedate", row.getDate("effectivedate"));
            info.put("expirydate", row.getDate("expirydate"));
            infos.add(info);
        }
        return infos;
    }

    /**
     * One result per row, {row number, pass, message}: a row fails when its effective date is after its
     * expiry date, or when its range overlaps an earlier row of the same tax item (no expiry date: open).
     */
    public static List<Object[]> validate(List<Map<String, Object>> infos) {
        List<Object[]> results = new ArrayList<>(infos.size());
        for (int i = 0; i < infos.size(); i++) {
            Map<String, Object> info = infos.get(i);
            Date start = (Date) info.get("effectivedate");
            Date end = (Date) info.get("expirydate");
            String message = null;
            // The order check needs both dates. A row missing either date skips it and goes
            // straight to the overlap check.
            if (start != null && end != null && start.after(end)) {
                message = String.format(ResManager.loadKDString("第%1$s行：税收品目%2$s的有效期起不能晚于有效期止。", "TaxcMainYhsBusiness_0", "taxc-tctb-business"),
                        info.get("row"), info.get("taxratename"));
            } else {
                // Only earlier rows are compared, so an overlap is reported once, on the later
                // row. The message check stops the scan at the first clash. Example: if rows 1 and
                // 3 hold the same item with ranges that share a day, row 3 fails citing row 1,
                // while row 1 passes.
                for (int j = 0; j < i && message == null; j++) {
                    Map<String, Object> other = infos.get(j);
                    // taxrate holds a boxed Long, so equals compares item ids by value. A row that
                    // failed the order check never reaches this comparison.
                    if (info.get("taxrate").equals(other.get("taxrate"))
                            && DateUtils.getIntersectionDate(start, end, (Date) other.get("effectivedate"), (Date) other.get("expirydate")) != null) {
                        message = String.format(ResManager.loadKDString("第%1$s行：税收品目%2$s与第%3$s行的有效期重叠。", "TaxcMainYhsBusiness_1", "taxc-tctb-business"),
                                info.get("row"), info.get("taxratename"), other.get("row"));
                    }
                }
            }
            // Results keep the input order, one entry per input row, so callers can pair them with
            // infos by index.
            results.add(new Object[]{info.get("row"), message == null, message});
        }
        return results;
    }
}
