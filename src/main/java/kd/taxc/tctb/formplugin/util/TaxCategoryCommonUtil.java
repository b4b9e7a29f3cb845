/*
 * Holds the validity-range check shared by the tax category dialogs. checkIsDataRangeMatchPeriod
 * uses periodStart with the TaxPeriodEnum length to find the period that holds each date, and
 * shows the row's error on the given view itself.
 */
package kd.taxc.tctb.formplugin.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.taxc.common.util.DateUtils;
import kd.taxc.enums.TaxPeriodEnum;

/**
 * Checks shared by the tax category dialogs.
 */
public class TaxCategoryCommonUtil {
    private TaxCategoryCommonUtil() {
    }

    /**
     * Whether the range covers whole payment periods: the start is the first day of a period and
     * the end, when set, the last day of one. Periods count from January (a season starts in
     * January, April, July or October). A blank or unknown period fits any range. When the range
     * does not fit, the error is shown for the row (1-based) and false is returned.
     */
    public static boolean checkIsDataRangeMatchPeriod(IFormView view, Date start, Date end, String period, int rowNo) {
        TaxPeriodEnum taxPeriod = TaxPeriodEnum.getEnumByNumber(period);
        if (taxPeriod == null || start == null) {
            return true;
        }
        // For example, with a 3-month period and a start of 15 Feb, periodStart gives 1 Jan, so
        // only 1 Jan, 1 Apr, 1 Jul or 1 Oct fit.
        boolean fit = DateUtils.getDayFirst(start).equals(periodStart(start, taxPeriod.getMonths()));
        if (end != null) {
            Calendar c = Calendar.getInstance();
            // Takes the period start that holds end, adds months minus 1, and uses that month's
            // last day. For example, with 3 months and an end of 20 Aug: the start is 1 Jul, plus
            // 2 months is September, so only 30 Sep fits.
            c.setTime(periodStart(end, taxPeriod.getMonths()));
            c.add(Calendar.MONTH, taxPeriod.getMonths() - 1);
            fit = fit && DateUtils.getDayFirst(end).equals(DateUtils.getLastDateOfMonth(c.getTime()));
        }
        if (!fit) {
            view.showErrorNotification(String.format(ResManager.loadKDString(
                    "第%1$s行：缴纳期限为%2$s，有效期起须为期初第一天，有效期止须为期末最后一天。",
                    "TaxCategoryCommonUtil_0", "taxc-tctb-formplugin"), rowNo, taxPeriod.getName()));
        }
        return fit;
    }

    /** The first day of the period of the given months that holds the date. */
    private static Date periodStart(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.getFirstDateOfMonth(date));
        // Rounds the 0-based month down to a multiple of months. For example, months 6 and August
        // (7) give 7/6*6 = 6, which is July.
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / months * months);
        return c.getTime();
    }
}
