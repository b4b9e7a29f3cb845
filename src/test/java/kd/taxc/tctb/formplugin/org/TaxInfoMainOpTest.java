/*
 * Checks the operations of the tctb_tax_main record as run through OperationServiceHelper or a
 * hosted form: the save checks, the fields save fills in, the import permission, submit, audit and
 * delete. taxMain() builds an unsaved record for an org and a taxation system, and run() executes
 * the named operation on one or more records with an optional OperateOption. Each test starts from
 * a reset Host and a fresh China taxation system in cn. The tests then read back the results, sync
 * tasks, version records and tax-org fields that the operations leave behind.
 */
package kd.taxc.tctb.formplugin.org;

import static kd.taxc.tctb.formplugin.datasource.DataSourceEditPluginTest.save;
import static kd.taxc.tctb.formplugin.org.TaxInfoMainTest.china;
import static kd.taxc.tctb.formplugin.org.TaxInfoMainTest.open;
import static kd.taxc.tctb.formplugin.org.TaxInfoMainTest.org;
import static kd.taxc.tctb.formplugin.org.TaxInfoMainTest.overseas;
import static kd.taxc.tctb.formplugin.org.TaxInfoMainTest.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Permissions;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.DateUtils;

class TaxInfoMainOpTest {
    /**
     * The China taxation system, rebuilt before every test and shared by the helpers and cases.
     */
    private DynamicObject cn;

    @BeforeEach
    void reset() {
        Host.reset();
        cn = china();
    }

    private static DynamicObject taxMain(DynamicObject org, DynamicObject sys) {
        // The record is not saved here; saving is left to the operation under test.
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        main.set("orgid", org);
        main.set("taxationsys", sys);
        return main;
    }

    private static OperationResult run(String op, OperateOption option, DynamicObject... mains) {
        return OperationServiceHelper.executeOperate(op, "tctb_tax_main", mains, option);
    }

    private static OperationResult run(String op, DynamicObject... mains) {
        // Runs the operation with an empty option, as a plain save or submit does.
        return run(op, OperateOption.create(), mains);
    }

    /** Records without a tax org, or over a record past draft, are refused one by one; a new one starts as draft. */
    @Test
    void saveRefusesRecordsWithoutTaxOrgOrOverASubmittedOne() {
        DynamicObject o1 = org("O1", cn);
        DynamicObject submitted = taxMain(o1, cn);
        // Status B puts O1's existing record past draft, so a second record for O1 is refused.
        submitted.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {submitted});
        // This org is saved directly rather than through org(), so it has no tax org.
        DynamicObject noTaxOrg = ref("bos_org", save("bos_org", "number", "O2"));
        DynamicObject fresh = taxMain(org("O3", cn), cn);
        fresh.set("billstatus", "");

        // Each record is checked on its own, and the errors come back in input order while the
        // valid record still saves.
        OperationResult result = run("save", taxMain(noTaxOrg, cn), taxMain(o1, cn), fresh);

        assertEquals(Arrays.asList("税务组织信息未生成，请先同步税务组织。", "组织编码：O1 组织非暂存状态，无法更新引入。"), result.getErrors());
        assertEquals(Collections.singletonList(fresh.getPkValue()), result.getSuccessPkIds());
        // A blank billstatus is filled with the draft status A.
        assertEquals("A", fresh.getString("billstatus"));
    }

    /** An import needs the save permission of the org: "new" asks for the add item, else the modify item. */
    @Test
    void importNeedsTheSavePermissionOfTheOrg() {
        DynamicObject o1 = org("O1", cn);
        OperateOption option = OperateOption.create();
        // Marks the save as an import of new records.
        option.setVariableValue("importtype", "new");
        assertEquals("组织编码：O1 无纳税主体信息的保存权限。", run("save", option, taxMain(o1, cn)).getMessage());
        Permissions.grant(RequestContext.get().getCurrUserId(), "tctb_tax_main", "4715a0df000000ac", o1.getLong("id"));
        // The first grant alone is not enough; only after the second grant does the save succeed.
        assertFalse(run("save", option, taxMain(o1, cn)).isSuccess());
        Permissions.grant(RequestContext.get().getCurrUserId(), "tctb_tax_main", "47156aff000000ac", o1.getLong("id"));
        assertTrue(run("save", option, taxMain(o1, cn)).isSuccess());
    }

    /** Each rule of the save checks gives its message; a record refused for its tax item dates leaves the next one checked. */
    @Test
    void saveChecksEachRuleWithItsMessage() {
        DynamicObject usa = overseas("USA");
        // O1 belongs to both China and the overseas USA system; O2 only to China.
        DynamicObject o1 = org("O1", cn, usa);
        DynamicObject o2 = org("O2", cn);
        Object cnCountry = save("bd_country", "number", "CN");
        Object usCountry = save("bd_country", "number", "US");
        // The China system, id 1, is tied to the CN country so that an address in another country
        // can mismatch it.
        DynamicObject cnSys = ref("bd_taxationsys", 1L);
        cnSys.set("countryid", ref("bd_country", cnCountry));
        SaveServiceHelper.save(new DynamicObject[] {cnSys});
        DynamicObject usAddress = ref("bd_admindivision", save("bd_admindivision", "name", "NY", "country", ref("bd_country", usCountry)));
        DynamicObject closedAddress = ref("bd_admindivision", save("bd_admindivision", "name", "旧区", "enable", "0"));
        DynamicObject o2Main = taxMain(o2, cn);
        // O2 takes bank account 6222, so any other org that uses it later conflicts.
        o2Main.getDynamicObjectCollection("entryentity").addNew().set("bankaccount", "6222");
        DynamicObject usaMain = taxMain(o1, usa);
        // O1's USA record is the registered place under USA, which the later duplicate checks run
        // against.
        usaMain.set("registerplace", true);
        usaMain.set("financetaxperiod", "1");
        assertTrue(run("save", o2Main, usaMain).isSuccess());
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("tpo_tcsd_taxrate");
        // The table ends on 2024-12-31 and has no start, so an item row that ends after that date
        // falls outside it.
        table.set("enddate", DateUtils.stringToDate("2024-12-31"));
        table.getDynamicObjectCollection("entryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[] {table});
        DynamicObject item = ref("tpo_tcsd_taxrate_entry", save("tpo_tcsd_taxrate_entry", "id",
                table.getDynamicObjectCollection("entryentity").get(0).getPkValue(), "name", "借款合同"));

        // Each case pairs an expected message with a change to a fresh O1/China record. The cases
        // run in order, and some of them change shared records.
        List<Object[]> cases = Arrays.asList(
                check("组织编码：O3 的税务组织未生效。", m -> {
                    DynamicObject o3 = org("O3", cn);
                    DynamicObject taxOrg = ref("bastax_taxorg", o3.getPkValue());
                    taxOrg.set("enable", "0");
                    SaveServiceHelper.save(new DynamicObject[] {taxOrg});
                    m.set("orgid", o3);
                }),
                check("请填写财务税期。", m -> m.set("taxationsys", overseas("JPN"))),
                check("注册地址旧区已失效，请重新选择。", m -> m.set("registeraddress", closedAddress)),
                check("组织编码：O1 已在税收制度USA下设为注册地，经济区域不可重复。", m -> m.set("registerplace", true)),
                check("组织编码：O1 在税收制度USA下已有纳税主体信息，税收管辖区不可重复。", m -> {
                    m.set("taxationsys", usa);
                    m.set("financetaxperiod", "1");
                }),
                check("注册地址的国家或地区与税收制度的国家或地区不一致。", m -> {
                    m.set("registeraddress", usAddress);
                    m.set("registerplace", true);
                    // Clearing usaMain's registered place removes the earlier conflict, so only
                    // the country mismatch of the US address remains.
                    usaMain.set("registerplace", false);
                    SaveServiceHelper.save(new DynamicObject[] {usaMain});
                }),
                check("请填写注册币种。", m -> m.set("registeredcapital", new BigDecimal("100"))),
                check("银行账号6222已被组织O2使用。", m -> m.getDynamicObjectCollection("entryentity").addNew().set("bankaccount", "6222")),
                check("银行账号88重复。", m -> {
                    m.getDynamicObjectCollection("entryentity").addNew().set("bankaccount", "88");
                    m.getDynamicObjectCollection("entryentity").addNew().set("bankaccount", "88");
                }),
                check("税收品目借款合同有效期范围不在税目表生效范围内，请重新选择或修改有效起止时间。", m -> yhs(m, item, "2024-01-01", "2025-06-30")),
                check("第2行：税收品目借款合同与第1行的有效期重叠。", m -> {
                    // The two rows of the same item share June 2024.
                    yhs(m, item, "2024-01-01", "2024-06-30");
                    yhs(m, item, "2024-06-01", "2024-12-31");
                }),
                check("第1行：税收品目借款合同的有效期起不能晚于有效期止。", m -> yhs(m, item, "2024-06-01", "2024-01-31")));
        for (Object[] c : cases) {
            DynamicObject main = taxMain(o1, cn);
            ((Consumer<DynamicObject>) c[1]).accept(main);
            assertEquals(c[0], run("save", main).getMessage());
        }
        DynamicObject late = taxMain(o1, cn);
        yhs(late, item, "2024-01-01", "2025-06-30");
        DynamicObject noCurrency = taxMain(org("O4", cn), cn);
        noCurrency.set("registeredcapital", new BigDecimal("100"));
        // The record refused for its item dates does not stop the next one, so both errors are
        // listed; cases.get(9) is the table-range message.
        assertEquals(Arrays.asList(cases.get(9)[0], "请填写注册币种。"), run("save", late, noCurrency).getErrors());
    }

    private static Object[] check(String message, Consumer<DynamicObject> make) {
        // The mutator is stored as Object and cast back to Consumer when the cases run.
        return new Object[] {message, make};
    }

    private static void yhs(DynamicObject main, DynamicObject item, String start, String end) {
        DynamicObject row = main.getDynamicObjectCollection("yhsentity").addNew();
        row.set("taxrate", item);
        row.set("effectivedate", DateUtils.stringToDate(start));
        // The end is not null-guarded, so every row built here needs an end date.
        row.set("expirydate", DateUtils.stringToDate(end));
    }

    /** Save sets the tax org and the fields taken from it, a missing resident type, and marks the tax org a taxpayer. */
    @Test
    void saveFillsDerivedFieldsAndMarksTheTaxOrg() {
        DynamicObject usa = overseas("USA");
        DynamicObject o1 = org("O1", cn, usa);
        DynamicObject main = taxMain(o1, usa);
        main.set("financetaxperiod", "4");
        DynamicObject cit = main.getDynamicObjectCollection("categoryentryentity").addNew();
        // The card has no residenttype, so save has to fill one in.
        cit.set("taxtype", "qysds");

        assertTrue(run("save", main).isSuccess());

        DynamicObject saved = ref("tctb_tax_main", main.getPkValue());
        // The tax org shares the org's pk. The two code fields are filled from it, and the
        // resident type becomes jmqy.
        assertEquals(Arrays.asList(o1.getPkValue(), "USC-O1-USA", "TP-O1-USA", "jmqy"), Arrays.asList(saved.getDynamicObject("taxorg").getPkValue(),
                saved.getString("unifiedsocialcode2"), saved.getString("taxpayer2"),
                saved.getDynamicObjectCollection("categoryentryentity").get(0).getString("residenttype")));
        DynamicObject taxOrg = ref("bastax_taxorg", o1.getPkValue());
        // Only the tax org's second entry is marked "1", while the header and the first entry stay
        // empty.
        assertEquals(Arrays.asList("", "", "1"), Arrays.asList(taxOrg.getString("taxpayerdetail"),
                taxOrg.getDynamicObjectCollection("entryentity").get(0).getString("entry_taxpayerdetail"),
                taxOrg.getDynamicObjectCollection("entryentity").get(1).getString("entry_taxpayerdetail")));
    }

    private static List<String> tasks(Object taxMainId, String status) {
        // Returns the tax types of the record's sync tasks in the given status, in query order.
        return QueryServiceHelper.query("tctb_init_synctask", "taxtype", new QFilter[] {new QFilter("taxmain", "=", taxMainId),
                new QFilter("status", "=", status)}).stream().map(r -> r.getString("taxtype")).collect(Collectors.toList());
    }

    /** Submit checks and queues a sync task per enabled card; audit keeps a version, runs the tasks and sets the org's taxpayer type. */
    @Test
    void submitQueuesSyncTasksAndAuditVersionsAndSetsTheTaxpayerType() {
        DynamicObject o1 = org("O1", cn);
        BaseView view = open(o1, cn);
        // The record is saved first so that it has a pk to reopen.
        view.edit("istaxpayer", false);
        view.invokeOperation("save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        DynamicObject taxOrg = ref("bastax_taxorg", o1.getPkValue());
        taxOrg.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {taxOrg});
        // While the tax org is disabled, submit is refused with the tax org message.
        assertEquals("组织编码：O1 的税务组织未生效。", view.invokeOperation("submit").getMessage());
        taxOrg.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] {taxOrg});

        // A new view is opened on the saved record after the tax org is enabled again.
        BaseView form = Host.open("tctb_tax_main", pk, OperationStatus.EDIT);
        assertTrue(form.invokeOperation("submit").isSuccess());
        // Submit queues one task with status "0" for each of the four enabled cards.
        assertEquals(Arrays.asList("zzs", "qysds", "cwbb", "fjsf"), tasks(pk, "0"));
        assertTrue(form.invokeOperation("audit").isSuccess());

        // After audit the same tasks appear under status "1".
        assertEquals(Arrays.asList("zzs", "qysds", "cwbb", "fjsf"), tasks(pk, "1"));
        DynamicObject version = QueryServiceHelper.queryOne("tctb_tax_main_ver", "version,effectivedate,content",
                new QFilter[] {new QFilter("taxmain", "=", pk)});
        assertEquals(1, version.get("version"));
        // The first version takes effect from the start of the audit day.
        assertEquals(DateUtils.getDayFirst(new Date()), version.get("effectivedate"));
        assertTrue(version.getString("content").contains("\"taxpayertype\":\"ybnsr\""));
        assertEquals("1", ref("bos_org", o1.getPkValue()).getString("taxpayertype"));

        DynamicObject us = overseas("US");
        DynamicObject abroad = taxMain(org("O2", us), us);
        abroad.set("financetaxperiod", "1");
        // An overseas record goes through save, submit and audit without a message, but audit
        // stores no version for it.
        assertEquals(null, run("save", abroad).getMessage());
        assertEquals(null, run("submit", abroad).getMessage());
        assertEquals(null, run("audit", abroad).getMessage());
        assertFalse(QueryServiceHelper.exists("tctb_tax_main_ver", new QFilter[] {new QFilter("taxmain", "=", abroad.getPkValue())}));
    }

    /** A batch submit queues the tasks of every record. */
    @Test
    void batchSubmitQueuesTheTasksOfEveryRecord() {
        DynamicObject[] mains = {taxMain(org("O1", cn), cn), taxMain(org("O2", cn), cn)};
        for (DynamicObject main : mains) {
            main.getDynamicObjectCollection("categoryentryentity").addNew().set("taxtype", "zzs");
            // Each record has one card, zzs, which is enabled so that submit queues a task for it.
            main.getDynamicObjectCollection("categoryentryentity").get(0).set("enable", "1");
        }
        SaveServiceHelper.save(mains);

        assertTrue(run("submit", mains).isSuccess());
        assertEquals(Arrays.asList(Collections.singletonList("zzs"), Collections.singletonList("zzs")),
                Arrays.asList(tasks(mains[0].getPkValue(), "0"), tasks(mains[1].getPkValue(), "0")));
    }

    /** Delete is refused while the tax org is referenced; afterwards the taxpayer detail is cleared. */
    @Test
    void deleteIsRefusedWhileReferencedThenClearsTheTaxpayerDetail() {
        DynamicObject o1 = org("O1", cn);
        DynamicObject main = taxMain(o1, cn);
        run("save", main);
        Object declaration = save("tpo_declare_main_tsc", "org", o1);
        BaseView view = Host.open("tctb_tax_main", main.getPkValue(), OperationStatus.EDIT);

        // While a declaration references O1, delete is refused, and the tax org stays marked "1".
        assertEquals("该税务组织已被申报表引用，不能删除。", view.invokeOperation("delete").getMessage());
        assertEquals("1", ref("bastax_taxorg", o1.getPkValue()).getString("taxpayerdetail"));
        DynamicObject moved = ref("tpo_declare_main_tsc", declaration);
        // Moving the declaration to another org removes the reference, so delete then succeeds.
        moved.set("org", org("O2"));
        SaveServiceHelper.save(new DynamicObject[] {moved});
        assertTrue(view.invokeOperation("delete").isSuccess());

        assertFalse(QueryServiceHelper.exists("tctb_tax_main", main.getPkValue()));
        // Deleting the record clears the tax org's taxpayer detail.
        assertEquals("", ref("bastax_taxorg", o1.getPkValue()).getString("taxpayerdetail"));
    }
}
