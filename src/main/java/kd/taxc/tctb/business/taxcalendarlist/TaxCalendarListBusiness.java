/*
 * Builds tax calendar list records and reads those already present. For each tax year, generation
 * loads the enabled rules of the tax year's group, ordered by number. For each year in the range
 * and each rule, it splits the tax year into periods. All records are saved in one call, and a
 * result map reports isSuccess and a message.
 */
package kd.taxc.tctb.business.taxcalendarlist;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 税务日历清单：按纳税年度与年份，依税务日历规则生成每个所属期的清单记录。
 * <p>
 * One generated record of {@code tctb_taxcalendar_list} holds the tax year, the calendar year, the rule it
 * comes from with its taxation system, tax area group, tax category and tax cycle, and the start and end
 * date of one tax period: the tax year begins in its start month of that calendar year and is cut into
 * periods of the rule's cycle (12 monthly, 4 quarterly, 2 half-yearly or 1 yearly record).
 */
public class TaxCalendarListBusiness {

    public static final String ENTITY_LIST = "tctb_taxcalendar_list";
    public static final String ENTITY_RULE = "tctb_taxcalendar_rule";

    /** 纳税周期编码对应的月数 */
    private static final Map<String, Integer> CYCLE_MONTHS = new HashMap<>();

    static {
        // A rule whose cycle code is not in this table produces no records.
        CYCLE_MONTHS.put("month", 1);
        CYCLE_MONTHS.put("quarter", 3);
        CYCLE_MONTHS.put("halfyear", 6);
        CYCLE_MONTHS.put("year", 12);
    }

    private TaxCalendarListBusiness() {
    }

    /**
     * 查询已生成的税务日历清单
     *
     * @param taxYears  纳税年度
     * @param startYear 开始年份
     * @param endYear   结束年份
     * @return 这些纳税年度在年份范围内已有的清单记录
     */
    public static DynamicObject[] queryTaxCalendarListByYearAndTaxYear(List<DynamicObject> taxYears, int startYear, int endYear) {
        // Years are bounded inclusively at both ends, and taxyear is matched against the primary
        // keys of the given objects.
        QFilter filter = new QFilter("taxyear", "in", ids(taxYears))
                .and(new QFilter("year", ">=", startYear))
                .and(new QFilter("year", "<=", endYear));
        return BusinessDataServiceHelper.load(ENTITY_LIST, "id,taxyear,year", new QFilter[]{filter});
    }

    /**
     * 生成并保存税务日历清单
     *
     * @return isSuccess 与 message
     */
    public static Map<String, Object> generateTaxcalendarlistData(List<DynamicObject> taxYears, int startYear, int endYear) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject taxYear : taxYears) {
            // Rules are matched on the tax year's group id and ordered by number, so records are
            // built in rule number order within each year.
            DynamicObject[] rules = BusinessDataServiceHelper.load(ENTITY_RULE, "id,group,taxareagroup,taxcategory,taxcycle",
                    new QFilter[]{new QFilter("group", "=", taxYear.getLong("group.id")), new QFilter("enable", "=", "1")}, "number");
            // Example: two tax years, a two-year range and three monthly rules give 2 × 2 × 3 × 12
            // = 144 records.
            for (int year = startYear; year <= endYear; year++) {
                for (DynamicObject rule : rules) {
                    records.addAll(buildRecords(taxYear, year, rule));
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        // An empty list covers no enabled rules, only unknown cycles, or a start year after the
        // end year; nothing is saved then.
        if (records.isEmpty()) {
            result.put("isSuccess", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("所选纳税年度没有可用的税务日历规则，未生成税务日历清单。",
                    "TaxCalendarListBusiness_0", "taxc-tctb-business"));
            return result;
        }
        // Everything built is saved in one call; this method does not look for existing records,
        // which queryTaxCalendarListByYearAndTaxYear can find.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        result.put("isSuccess", Boolean.TRUE);
        result.put("message", ResManager.loadKDString("生成成功，共生成%s条税务日历清单。",
                "TaxCalendarListBusiness_1", "taxc-tctb-business", records.size()));
        return result;
    }

    /** 一条规则在一个年份内按纳税周期切分的所属期记录 */
    private static List<DynamicObject> buildRecords(DynamicObject taxYear, int year, DynamicObject rule) {
        List<DynamicObject> records = new ArrayList<>();
        Integer months = CYCLE_MONTHS.get(rule.getString("taxcycle"));
        if (months == null) {
            return records;
        }
        // A start month below 1 falls back to January.
        int startMonth = taxYear.getInt("startmonth") < 1 ? 1 : taxYear.getInt("startmonth");
        // GregorianCalendar months are zero based, hence the minus one.
        Date yearStart = new GregorianCalendar(year, startMonth - 1, 1).getTime();
        // Example: a quarterly cycle of 3 gives offsets 0, 3, 6 and 9, so four records. A start
        // month of 4 makes the periods April–June, July–September, October–December and
        // January–March of the next year.
        for (int offset = 0; offset < 12; offset += months) {
            Date periodStart = DateUtils.addMonths(yearStart, offset);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_LIST);
            record.set("taxyear", taxYear);
            record.set("year", year);
            record.set("rule", rule);
            record.set("taxationsys", rule.get("group"));
            record.set("taxareagroup", rule.get("taxareagroup"));
            record.set("taxcategory", rule.get("taxcategory"));
            record.set("taxcycle", rule.getString("taxcycle"));
            record.set("startdate", periodStart);
            // The end is the day before the next period starts, so a monthly period starting on
            // the first of February ends on the last day of February, whatever its length.
            record.set("enddate", DateUtils.addDays(DateUtils.addMonths(periodStart, months), -1));
            records.add(record);
        }
        return records;
    }

    private static List<Object> ids(List<DynamicObject> objects) {
        // Collects the primary keys for the in filter.
        return objects.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
