/*
 * Drives the tax calendar list's generate operation through its dialog. It checks the filter
 * columns and that enabled rules of the tax year's taxation system produce one record per period
 * for each year in range. The list refreshes afterwards with a count message. Repeated ranges, tax
 * years without usable rules and a cancelled dialog save nothing. Each test starts from a reset
 * host, one taxation system "CN" and the open list.
 */
package kd.taxc.tctb.formplugin.taxcalendarlist;

import static kd.taxc.tctb.formplugin.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

class TaxCalendarListPluginTest {
    private ListView list;
    private DynamicObject system;

    @BeforeEach
    void open() {
        Host.reset();
        system = save("bd_taxationsys", "name", "CN");
        list = Host.openList("tctb_taxcalendar_list");
    }

    private static Date day(int year, int month, int day) {
        // Takes a 1-based month and converts it to Calendar's 0-based month.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    /** The user runs generate and answers the dialog with one tax year and the years from..to. */
    private void generate(DynamicObject taxYear, int from, int to) {
        // The dialog check fails early if generate opens some other child; both dates fall on 1
        // March, so only their years matter.
        list.invokeOperation("generate");
        BaseView dialog = list.child();
        assertEquals("tctb_taxcalendar_generate", dialog.getFormId());
        dialog.pickF7("taxyear", -1, taxYear.getPkValue());
        dialog.edit("yearstart", day(from, 3, 1));
        dialog.edit("yearend", day(to, 3, 1));
        dialog.click("btnok");
    }

    @Test
    void generateMakesOneRecordPerPeriodOfEachRuleAndRefreshes() {
        List<String> shown = list.getFilterContainer().getCommonFilterColumns().stream()
                .map(FilterColumn::getFieldName).collect(Collectors.toList());
        // The same four fields appear as common, scheme and fast filter columns.
        assertEquals(List.of("taxyear.name", "year", "taxationsys.name", "taxcategory.name"), shown);
        assertEquals(shown.size(), list.getFilterContainer().getSchemeFilterColumns().size());
        assertEquals(shown.size(), list.getFilterContainer().getFastFilterColumns().size());

        DynamicObject category = save("bd_taxcategory", "name", "VAT");
        // Only the quarterly rule is enabled, and the tax year starts in month 4: two years times
        // four quarters gives 8 records, while the yearly rule with enable "0" adds none.
        save("tctb_taxcalendar_rule", "group", system, "taxcategory", category, "taxcycle", "quarter");
        save("tctb_taxcalendar_rule", "group", system, "taxcategory", category, "taxcycle", "year", "enable", "0");
        DynamicObject taxYear = save("tctb_taxyear", "name", "FY", "group", system, "startmonth", 4);

        generate(taxYear, 2023, 2024);

        assertEquals("生成成功，共生成8条税务日历清单。", list.messages().get(0));
        List<DynamicObject> rows = list.rows();
        assertEquals(8, rows.size());
        DynamicObject first = rows.get(0);
        assertEquals(2023, first.getInt("year"));
        // The first quarter of 2023 runs from 1 April to 30 June.
        assertEquals(day(2023, 4, 1), first.getDate("startdate"));
        assertEquals(day(2023, 6, 30), first.getDate("enddate"));
        assertEquals("VAT", first.getString("taxcategory.name"));
        assertEquals("CN", first.getString("taxationsys.name"));
        assertEquals("quarter", first.getString("taxcycle"));
        // The 2024 tax year starts in April, so its last quarter ends on 31 March 2025.
        assertEquals(day(2025, 3, 31), rows.get(7).getDate("enddate"));
    }

    @Test
    void alreadyGeneratedOrNothingToGenerateSavesNothing() {
        // The tax year has no startmonth, and the first of the twelve monthly periods for 2024
        // ends on 31 January.
        DynamicObject taxYear = save("tctb_taxyear", "name", "FY", "group", system);
        save("tctb_taxcalendar_rule", "group", system, "taxcategory", save("bd_taxcategory"), "taxcycle", "month");
        generate(taxYear, 2024, 2024);
        assertEquals(12, list.rows().size());
        assertEquals(day(2024, 1, 31), list.rows().get(0).getDate("enddate"));

        // The range 2020–2024 includes the already generated 2024, so the whole run is refused.
        generate(taxYear, 2020, 2024);
        assertEquals("系统中已生成相同纳税期间和年份的税务日历清单，不能重复生成。", list.messages().get(1));

        // A tax year under a new taxation system has no rules; a message explains this, and the
        // row count stays 12.
        DynamicObject noRules = save("tctb_taxyear", "name", "other", "group", save("bd_taxationsys"));
        generate(noRules, 2024, 2024);
        assertEquals("所选纳税年度没有可用的税务日历规则，未生成税务日历清单。", list.messages().get(2));
        assertEquals(12, list.rows().size());

        // Closing the dialog without OK adds no message and leaves the list with no child.
        list.invokeOperation("generate");
        list.child().close();
        assertEquals(3, list.messages().size());
        assertTrue(list.child() == null);
    }
}
