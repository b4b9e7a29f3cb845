/*
 * Tests the import of tctb_tax_main records through Host.importRows, where importtype chooses
 * between adding records ("new") and updating the saved ones ("overridenew"). Rows are JSON
 * objects built by row, which wraps base-data codes as number lookups; failures maps each failed
 * row index to its log lines, and saved reads what was stored. Setup provides a domestic system,
 * an overseas system USA with tax category US-T, and tax area group A1, and org, china and
 * overseas come from TaxInfoMainTest. The tests check the per-row checks, their order and how
 * their messages are joined, permission per org, and the one-record-per-org-and-system rule.
 */
package kd.taxc.tctb.formplugin.org;

import static kd.taxc.tctb.formplugin.datasource.DataSourceEditPluginTest.save;
import static kd.taxc.tctb.formplugin.org.TaxInfoMainTest.china;
import static kd.taxc.tctb.formplugin.org.TaxInfoMainTest.org;
import static kd.taxc.tctb.formplugin.org.TaxInfoMainTest.overseas;
import static kd.taxc.tctb.formplugin.org.TaxInfoMainTest.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Host;
import kd.bos.host.Permissions;
import kd.bos.host.Query;
import kd.taxc.common.util.DateUtils;

class OrgTaxVerImportPluginTest {
    /**
     * Permission items that grant gives the current user on tctb_tax_main per org; ADD is given
     * for every import, and MODIFY only where a saved record is updated.
     */
    private static final String ADD = "47156aff000000ac";
    private static final String MODIFY = "4715a0df000000ac";
    private DynamicObject cn;
    private DynamicObject usa;

    @BeforeEach
    void reset() {
        Host.reset();
        cn = china();
        usa = overseas("USA");
        save("bd_taxcategory", "number", "US-T", "taxationsysid", usa);
        save("bastax_taxareagroup", "number", "A1");
    }

    /**
     * Takes alternating keys and values; a String value under a reference key (orgid, taxationsys,
     * acct…, hwstax…, taxaptitudes, applytaxtype, registertype) becomes {"number": v}, while other
     * values, such as base() objects, arrays or booleans, pass unchanged, e.g. row("orgid", "O1",
     * "registerplace", false) gives {"orgid":{"number":"O1"},"registerplace":false}. The ordered
     * JSONObject keeps the keys in argument order.
     */
    static JSONObject row(Object... keyValues) {
        JSONObject row = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            row.put((String) keyValues[i], v instanceof String && ((String) keyValues[i]).matches("orgid|taxationsys|acct.*|hwstax.*|taxaptitudes|applytaxtype|registertype")
                    ? new JSONObject().fluentPut("number", v) : v);
        }
        return row;
    }

    /**
     * A base-data reference with both number and name, used where the import also checks the name
     * against the record.
     */
    static JSONObject base(String number, String name) {
        return new JSONObject().fluentPut("number", number).fluentPut("name", name);
    }

    static JSONArray rows(JSONObject... rows) {
        return new JSONArray(Arrays.asList(rows));
    }

    /** An overseas main row: one tax row of US-T in area A1, not the place of registration. */
    static JSONObject usaRow(String org, Object... more) {
        JSONObject r = row("orgid", org, "taxationsys", "USA", "registerplace", false, "financetaxperiod", "1",
                "hwsentryentity", rows(row("hwstaxtype", "US-T", "hwstaxarea", "A1", "hwssstregistno", "SST1")));
        // The extra pairs are added after the defaults, so they override them, e.g. registerplace
        // true or an empty categoryentryentity.
        r.putAll(row(more));
        return r;
    }

    /**
     * Grants the item to the current user on tctb_tax_main once for each org id, so orgs left out
     * have no permission.
     */
    static void grant(String item, DynamicObject... orgs) {
        for (DynamicObject o : orgs) {
            Permissions.grant(RequestContext.get().getCurrUserId(), "tctb_tax_main", item, o.getLong("id"));
        }
    }

    static ImportLogger importRows(String type, JSONObject... rows) {
        return Host.importRows("tctb_tax_main", Arrays.asList(rows), Collections.singletonMap("importtype", type));
    }

    /**
     * Keeps the failed row indexes in the order the logger reports them and joins each row's log
     * lines with "|".
     */
    static Map<Integer, String> failures(ImportLogger log) {
        Map<Integer, String> out = new LinkedHashMap<>();
        log.getFailed().forEach(i -> out.put(i, String.join("|", log.getLogs().get(i))));
        return out;
    }

    /**
     * Every tctb_tax_main record that has been stored, so counts include records saved by earlier
     * imports in the same test.
     */
    static List<DynamicObject> saved() {
        return Query.objects("tctb_tax_main", null, null);
    }

    /** Good rows are saved through the save operation with isinitial; each bad row is logged with its message and dropped. */
    @Test
    void importSavesGoodRowsAsInitialAndLogsBadOnes() {
        // O1 has both systems and ADD, O2 lacks USA, O3 lacks the permission, and O9 does not
        // exist, so only row 0 passes.
        DynamicObject o1 = org("O1", cn, usa);
        org("O2", cn);
        org("O3", cn, usa);
        grant(ADD, o1);

        ImportLogger log = importRows("new", usaRow("O1"), row("orgid", "O9", "hwsentryentity", rows()), usaRow("O2"), usaRow("O3"));

        Map<Integer, String> expected = new LinkedHashMap<>();
        expected.put(1, "组织编码O9不存在，请修改。");
        expected.put(2, "组织编码O2未维护对应的税收制度USA。");
        expected.put(3, "组织编码：O3 无纳税主体信息的保存权限。");
        assertEquals(expected, failures(log));
        assertEquals(1, saved().size());
        DynamicObject main = saved().get(0);
        assertEquals(o1.getPkValue(), main.get("orgid.id"));
        assertTrue(main.getBoolean("isinitial"));
        assertEquals("A", main.getString("billstatus"));
        assertEquals("", main.getDynamicObjectCollection("hwsentryentity").get(0).getString("hwssstregistno"));
    }

    /** The checks of a main row, in their order, each stopping the row with its message. */
    @Test
    void mainRowChecksStopEachRowAtItsFirstFault() {
        // Setup for one fault per row: an expired and a disabled system, an expired, a disabled
        // and a JPN-only tax category, a disabled supplier, and a bos_org O3 that has no tax org.
        DynamicObject jpn = overseas("JPN");
        save("bd_taxationsys", "number", "OLD", "expdate", DateUtils.stringToDate("2000-01-01"));
        save("bd_taxationsys", "number", "OFF", "enable", "0");
        save("bd_taxcategory", "number", "OLD-T", "taxationsysid", usa, "expdate", DateUtils.stringToDate("2000-01-01"));
        save("bd_taxcategory", "number", "OFF-T", "taxationsysid", usa, "enable", "0");
        save("bd_taxcategory", "number", "JP-T", "taxationsysid", jpn);
        save("bd_supplier", "number", "S1", "enable", "0");
        save("bos_org", "number", "O3");
        org("O1", cn, usa);
        JSONArray none = rows();

        // Each row has a single fault and fails with only that message, so the expected list is
        // also the order of the checks: org, then system, then linked base data, then template,
        // then the tax rows.
        ImportLogger log = importRows("new",
                row("hwsentryentity", none),
                row("orgid", "O3", "hwsentryentity", none),
                row("orgid", "O1", "hwsentryentity", none),
                row("orgid", "O1", "taxationsys", "XX", "hwsentryentity", none),
                row("orgid", "O1", "taxationsys", "OLD", "hwsentryentity", none),
                row("orgid", "O1", "taxationsys", "OFF", "hwsentryentity", none),
                row("orgid", "O1", "taxationsys", "JPN", "hwsentryentity", none),
                usaRow("O1", "acctsupplier", "S1"),
                usaRow("O1", "acctcustomer", "C9"),
                row("orgid", "O1", "taxationsys", "001", "hwsentryentity", none),
                usaRow("O1", "categoryentryentity", none),
                usaRow("O1", "hwsentryentity", rows(row("hwstaxtype", "US-T"))),
                usaRow("O1", "hwsentryentity", rows(row("hwstaxarea", "A1"))),
                usaRow("O1", "hwsentryentity", rows(row("hwstaxtype", "NO-T", "hwstaxarea", "A1"))),
                usaRow("O1", "hwsentryentity", rows(row("hwstaxtype", "OLD-T", "hwstaxarea", "A1"))),
                usaRow("O1", "hwsentryentity", rows(row("hwstaxtype", "OFF-T", "hwstaxarea", "A1"))),
                usaRow("O1", "hwsentryentity", rows(row("hwstaxtype", "JP-T", "hwstaxarea", "A1"))));

        assertEquals(Arrays.asList("组织编码不能为空。",
                "组织编码O3的税务组织信息未生成，请先同步税务组织。",
                "税收制度编码不能为空。",
                "税收制度编码XX不存在,请修改。",
                "税收制度编码OLD已失效,请修改。",
                "税收制度编码OFF未启用,请修改。",
                "组织编码O1未维护对应的税收制度JPN。",
                "供应商编码S1未启用，请修改。",
                "客户编码C9不存在，请修改。",
                "请选择主信息和税种信息模板进行引入数据。",
                "请选择主信息和税种信息（海外税）模板进行引入数据。",
                "请填写：\"税区\"。",
                "请填写：\"税种\"。",
                "税种编码NO-T不存在,请修改。",
                "税种编码OLD-T已失效,请修改。",
                "税种编码OFF-T未启用,请修改。",
                "税种编码JP-T未维护对应的税收制度USA。"), List.copyOf(failures(log).values()));
        // Every row failed, so nothing is saved.
        assertTrue(saved().isEmpty());
    }

    /** One record per org and system: within the batch always, against saved records only for "new"; an update import updates the saved one. */
    @Test
    void oneRecordPerOrgAndSystem() {
        // Both orgs may add records, but only O1 may be modified, which the overridenew import
        // below needs.
        DynamicObject o1 = org("O1", cn, usa);
        DynamicObject o2 = org("O2", cn, usa);
        grant(ADD, o1, o2);
        grant(MODIFY, o1);
        importRows("new", usaRow("O1"));
        Object id = saved().get(0).getPkValue();
        String once = "税收制度编码USA只能维护一个纳税主体信息。";

        // A second "new" for O1 collides with the saved record, and two O2 rows in one batch both
        // fail, even though no O2 record has been saved yet.
        assertEquals(Map.of(0, once), failures(importRows("new", usaRow("O1", "taxoffice", "T1"))));
        assertEquals(Map.of(0, once, 1, once), failures(importRows("new", usaRow("O2"), usaRow("O2"))));
        // overridenew updates the saved O1 record in place: there is still one record, it keeps
        // its pk, and it has the new taxoffice.
        assertEquals(Map.of(), failures(importRows("overridenew", usaRow("O1", "taxoffice", "T1"))));
        assertEquals(1, saved().size());
        assertEquals(id, saved().get(0).getPkValue());
        assertEquals("T1", saved().get(0).getString("taxoffice"));
    }

    /** Required fields by the tax org's taxpayer flag (an empty register place flag as not the place), register type, category inner ids, bank, investor and qualification rows. */
    @Test
    void fieldChecksFollowTheTaxpayerFlagAndJoinTheirMessages() {
        org("O1", cn, usa);
        org("O2");
        save("tax_info_registertype", "number", "R1", "name", "内资", "taxationsys", usa);
        save("tctb_tax_main", "number", "O1");
        save("bd_taxaptitudes", "number", "Q1", "enable", "0");
        save("bd_taxcategory", "number", "JP-T", "taxationsysid", overseas("JPN"));
        grant(ADD, org("O3", usa));
        // Each message for a missing field ends with a newline, so one row's messages are
        // concatenated in the order expected below.
        String fill = "请填写：\"%s\"。\n";

        ImportLogger log = importRows("new",
                usaRow("O1", "registerplace", true),
                row("orgid", "O1", "taxationsys", base("001", "中国"), "registertype", base("R1", "内资"), "categoryentryentity", rows(row("taxtype", "zzs"))),
                row("orgid", "O2", "taxationsys", "USA", "entryentity", rows(row("bankaccount", "62", "taxacct", true), row("taxacct", false)),
                        "entryentity1", rows(row("investrate", 10)),
                        "hwsqualentry", rows(row("taxaptitudes", "Q1", "applytaxtype", "US-T,NO-T,JP-T"), row("taxaptitudes", "Q9"), row("applytaxtype", "US-T"))),
                usaRow("O3", "registerplace", null));

        Map<Integer, String> expected = new LinkedHashMap<>();
        expected.put(0, String.format(fill + fill + fill, "成立时间", "注册地址", "实际经营地址"));
        expected.put(1, String.format(fill + fill + fill + fill + fill + fill, "主管税务机关", "会计制度", "国标行业", "成立时间", "注册地址", "实际经营地址")
                + "税收制度中国，不存在登记注册类型内资，请重新输入。\n组织编码：O1已存在，请填写完整相关联的税种内码\n");
        expected.put(2, String.format(fill + fill + fill, "三方协议", "银行账号", "投资方")
                + "资质名称Q1未启用,请修改。\n税种编码NO-T不存在,请修改。\n税种编码JP-T未维护对应的税收制度USA。\n资质名称Q9不存在,请修改。\n资质名称不存在,请修改。\n");
        assertEquals(expected, failures(log));
    }
}
