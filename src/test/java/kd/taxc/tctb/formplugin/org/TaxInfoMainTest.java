/*
 * JUnit tests for the TaxInfoMain form plugin of the taxpayer main record, run against an
 * in-memory host that opens views, edits fields, clicks controls and records messages and shown
 * forms. Static helpers save the base data each test needs: taxation systems, an org with its tax
 * org and one taxpayer row per system, and tax types with areas. open then builds the record as
 * the org list would. Tests then drive the view and assert on model values, control state, F7 list
 * contents and doOperate results. The helper-built records are the only data a test sees, so exact
 * list and message assertions depend on that.
 */
package kd.taxc.tctb.formplugin.org;

import static kd.taxc.tctb.formplugin.datasource.DataSourceEditPluginTest.listed;
import static kd.taxc.tctb.formplugin.datasource.DataSourceEditPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Database;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.DateUtils;

public class TaxInfoMainTest {
    /**
     * One day in milliseconds, 24 * 3600 * 1000 = 86,400,000, used to place tax type active and
     * expiry dates relative to now or to the epoch.
     */
    static final long DAY = 24L * 3600 * 1000;

    @BeforeEach
    void reset() {
        // Runs before every test; the assertions compare F7 lists and messages to exactly what the
        // current test saved, so nothing may carry over from an earlier test.
        Host.reset();
    }

    static DynamicObject ref(String entity, Object pk) {
        // Reloads a saved record by its primary key so it can be set as a base data reference;
        // save returns only the key.
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The China taxation system (id 1) and an overseas one. */
    static DynamicObject china() {
        // The fixed id 1 matters: later tests expect the taxation system F7 to list exactly 1L and
        // switch to China with edit("taxationsys", 1L).
        return ref("bd_taxationsys", save("bd_taxationsys", "id", 1L, "number", "001", "name", "中国"));
    }

    static DynamicObject overseas(String number) {
        // Number and name are the same string, so entry numbers built from it read e.g.
        // USC-O1-USA.
        return ref("bd_taxationsys", save("bd_taxationsys", "number", number, "name", number));
    }

    /** An org and its tax org (same id, in effect, a taxpayer) with one taxpayer row per taxation system. */
    static DynamicObject org(String number, DynamicObject... systems) {
        // Returns the org, not the tax org; the tax org is saved separately under the same primary
        // key, so ref("bastax_taxorg", org.getPkValue()) reaches it.
        DynamicObject org = ref("bos_org", save("bos_org", "number", number, "name", number + "公司"));
        DynamicObject taxOrg = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
        taxOrg.set("id", org.getPkValue());
        taxOrg.set("org", org);
        taxOrg.set("istaxpayer", true);
        taxOrg.set("taxpayer", "TP-" + number);
        taxOrg.set("unifiedsocialcode", "USC-" + number);
        for (DynamicObject sys : systems) {
            // Each system gets its own row with the system number appended, e.g. O1 with USA gives
            // TP-O1-USA and USC-O1-USA, which the tests expect once that system is chosen.
            DynamicObject row = taxOrg.getDynamicObjectCollection("entryentity").addNew();
            row.set("entry_taxationsys", sys);
            row.set("entry_istaxpayer", true);
            row.set("entry_status", "1");
            row.set("entry_unifiedsocialcode", "USC-" + number + "-" + sys.getString("number"));
            row.set("entry_taxpayer", "TP-" + number + "-" + sys.getString("number"));
        }
        // Saving the tax org is what separates O1 from an org with no tax org, which doOperate
        // refuses to save.
        SaveServiceHelper.save(new DynamicObject[] {taxOrg});
        return org;
    }

    /** A tax type with its tax areas. */
    static Object taxType(String number, Object... areas) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_taxcategory");
        type.set("number", number);
        for (Object area : areas) {
            // Each area becomes a row of the taxarea multi-select; with no areas the type has an
            // empty taxarea, which makes the hwstaxarea F7 list empty.
            type.getDynamicObjectCollection("taxarea").addNew().set("fbasedataid", ref("bastax_taxareagroup", area));
        }
        SaveServiceHelper.save(new DynamicObject[] {type});
        return type.getPkValue();
    }

    /** The taxpayer main record of the org opened from the org list, new unless the org has one. */
    static BaseView open(DynamicObject org, DynamicObject sys) {
        FormShowParameter p = new BillShowParameter();
        p.setFormId("tctb_tax_main");
        // listFlag and orgid as a string mimic opening from the org list; orgid is converted with
        // String.valueOf because the pk is numeric.
        p.setCustomParam("listFlag", true);
        p.setCustomParam("orgid", String.valueOf(org.getPkValue()));
        if (sys != null) {
            // The parameter name taxAtionsys is passed as written; without it the record opens
            // with no preselected system.
            p.setCustomParam("taxAtionsys", String.valueOf(sys.getPkValue()));
        }
        return Host.open(p);
    }

    static Object value(BaseView view, String key) {
        Object v = view.getModel().getValue(key);
        // Base data values are reduced to their primary key so assertions compare ids rather than
        // loaded objects.
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    static List<String> column(BaseView view, String entry, String field) {
        // Reads one field from every row of an entry, in row order, so card and aptitude ordering
        // can be asserted.
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    static boolean must(BaseView view, String key) {
        return view.<FieldEdit>getControl(key).isMustInput();
    }

    static boolean visible(BaseView view, String key) {
        return view.<Control>getControl(key).isVisible();
    }

    static TaxInfoMain plugin(BaseView view) {
        // Assumes TaxInfoMain is the first plugin registered on tctb_tax_main, so doOperate can be
        // called on it directly.
        return (TaxInfoMain) view.getPlugins().get(0);
    }

    /** A new record takes the tax org's fields, the org's pattern and defaults, and the cards in order. */
    @Test
    void openingForAnOrgWithoutRecordTakesTaxOrgAndOrgDefaults() {
        china();
        Object pattern = save("bos_org_pattern", "number", "P1");
        DynamicObject org = org("O1");
        org.set("frepresentative", "张三");
        org.set("registeredcapital", new BigDecimal("500"));
        org.set("establishmentdate", DateUtils.stringToDate("2020-01-15"));
        org.set("taxpayertype", "2");
        org.set("orgpattern", ref("bos_org_pattern", pattern));
        // The org fields are set after org() saved it, so they must be saved again for the form to
        // read them on open.
        SaveServiceHelper.save(new DynamicObject[] {org});

        BaseView view = open(org, null);

        assertEquals(org.getPkValue(), value(view, "taxorg"));
        // The header social credit code USC-O1 is copied from the tax org while taxpayer2 stays
        // empty when no system is passed.
        assertEquals(Arrays.asList(true, "", "USC-O1", pattern, org.getPkValue()), Arrays.asList(value(view, "istaxpayer"),
                value(view, "taxpayer2"), value(view, "unifiedsocialcode2"), value(view, "pattern"), value(view, "orgid")));
        assertEquals(Arrays.asList("O1", "O1公司", "O1", "O1公司", "O1", "张三", true), Arrays.asList(value(view, "orgnumber"),
                value(view, "orgname"), value(view, "number"), value(view, "maincompany"), value(view, "billno"),
                value(view, "legalpeople"), value(view, "others")));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) value(view, "registeredcapital")));
        assertEquals(DateUtils.stringToDate("2020-01-15"), value(view, "registertime"));
        // The fifteen China cards in their fixed order; index 4 is fjsf, which the surcharge check
        // below reads.
        assertEquals(Arrays.asList("zzs", "qysds", "cwbb", "yhs", "fjsf", "fcscztdsys", "xfs", "hjbhs", "szys", "zys", "qtsf",
                "tdzzs", "grsds", "qhjt", "zdsy"), column(view, "categoryentryentity", "taxtype"));
        DynamicObject zzs = view.getModel().getEntryEntity("categoryentryentity").get(0);
        assertEquals(Arrays.asList("xgmnsr", "ajsb"), Arrays.asList(zzs.getString("taxpayertype"), zzs.getString("deadline")));
        DynamicObject fjsf = view.getModel().getEntryEntity("categoryentryentity").get(4);
        assertEquals(Arrays.asList("城市维护建设税", "教育费附加", "地方教育附加"),
                Arrays.asList(fjsf.getString("addcswhjss"), fjsf.getString("addjyffj"), fjsf.getString("adddfjyffj")));
        // The first client call recorded by the proxy carries card_zzs among its arguments, i.e.
        // the first card is addressed before anything else.
        Object[] first = ((ClientViewProxy) view.getService(IClientViewProxy.class)).getCalls().get(0);
        assertTrue(((Object[]) first[2])[1].toString().contains("card_zzs"));
        // Filling defaults on open must not leave the model marked as changed.
        assertFalse(view.getModel().getDataChanged());
    }

    /** A new record for an overseas system takes that system, the tax org's rows of it, and requires the overseas fields. */
    @Test
    void newRecordForAnOverseasSystemTakesItsRowsAndRequiresOverseasFields() {
        china();
        DynamicObject usa = overseas("USA");
        DynamicObject org = org("O1", usa);

        BaseView view = open(org, usa);

        assertEquals(usa.getPkValue(), value(view, "taxationsys"));
        assertEquals(Arrays.asList(true, "TP-O1-USA", "USC-O1-USA"),
                Arrays.asList(value(view, "istaxpayer"), value(view, "taxpayer2"), value(view, "unifiedsocialcode2")));
        // All three overseas fields are required as soon as the record opens for a non-China
        // system.
        assertTrue(must(view, "hwstaxtype") && must(view, "hwstaxarea") && must(view, "taxoffice"));

        DynamicObject saved = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        saved.set("orgid", org);
        saved.set("taxationsys", usa);
        SaveServiceHelper.save(new DynamicObject[] {saved});
        // A saved overseas record reopened in EDIT shows no version button and has no China cards.
        BaseView opened = Host.open("tctb_tax_main", saved.getPkValue(), OperationStatus.EDIT);
        assertFalse(visible(opened, "taxver"));
        assertTrue(opened.getModel().getEntryEntity("categoryentryentity").isEmpty());
    }

    /** What the aptitude dialog returns becomes a row; rows with company type FTA001 come first. */
    @Test
    void addedAptitudesAreSortedWithTheirPriorityShown() {
        DynamicObject org = org("O1");
        // FTA002 is saved before FTA001 and added first, so the final order proves sorting rather
        // than insertion order.
        Object fta2 = save("tctb_companytype", "number", "FTA002");
        Object fta1 = save("tctb_companytype", "number", "FTA001");
        BaseView view = open(org, null);

        view.click("newcreate");
        BaseView dialog = view.child();
        assertEquals("tctb_apitude_dialog", dialog.getFormId());
        dialog.edit("apitudetype", "2");
        dialog.edit("companytype", fta2);
        dialog.edit("certificateno", "C-2");
        dialog.click("btnok");
        view.click("newcreate");
        view.child().edit("companytype", fta1);
        view.child().edit("yxsy", true);
        view.child().edit("certificateno", "C-1");
        // The second dialog sets companytype FTA001, yxsy and certificate C-1 without touching
        // apitudetype.
        view.child().click("btnok");

        // C-1 comes first although added last, because its company type is FTA001.
        assertEquals(Arrays.asList("C-1", "C-2"), column(view, "apitudeentryentity", "certificateno"));
        CardEntry cards = view.getControl("apitudeentryentity");
        // Only the first row, the FTA001 one with yxsy set, shows the priority control.
        assertTrue(cards.isChildVisible(0, "prioritytion"));
        assertFalse(cards.isChildVisible(1, "prioritytion"));
    }

    /** Each card opens the dialog of its tax type, read-only once submitted; closing deselects it; taxver opens the versions. */
    @Test
    void cardsOpenTheirDialogAndAreDeselectedOnClose() {
        DynamicObject org = org("O1");
        BaseView view = open(org, null);

        // Dialog per card index, matching the card order asserted in the first test: e.g. index 0
        // zzs and 1 qysds use category, 2 cwbb uses sbx, 4 fjsf uses addtional_tax.
        String[] dialogs = {"category", "category", "sbx", "yhs", "addtional_tax", "fcscztdsys", "xfs", "hjbhs", "szys",
            "category", "qtsf", "category", "grsds", "sbx", "sbx"};
        for (int i = 0; i < dialogs.length; i++) {
            view.selectRows("categoryentryentity", i);
            BaseView dialog = view.child();
            assertEquals("tctb_" + dialogs[i] + "_dialog", dialog.getFormId());
            // The card index travels to the dialog as the index custom parameter, so the dialog
            // knows which card row to write back to.
            assertEquals(i, ((Number) dialog.getFormShowParameter().getCustomParam("index")).intValue());
            assertEquals(OperationStatus.ADDNEW, dialog.getFormShowParameter().getStatus());
            int shown = view.shownForms().size();
            // Closing with no return data must clear the card selection and open no further form;
            // the count of shown forms stays the same.
            view.closeChild(null);
            assertEquals(0, view.<CardEntry>getControl("categoryentryentity").getSelectRows().length);
            assertEquals(shown, view.shownForms().size());
        }

        // With billstatus B the record counts as submitted, so the edit button opens the same
        // dialog in VIEW status.
        view.getModel().setValue("billstatus", "B");
        view.selectRows("categoryentryentity", 0);
        view.click("category_edit");
        BaseView edit = view.child();
        assertEquals(Arrays.asList("tctb_category_dialog", OperationStatus.VIEW, 0), Arrays.asList(edit.getFormId(),
                edit.getFormShowParameter().getStatus(), ((Number) edit.getFormShowParameter().getCustomParam("index")).intValue()));

        view.click("taxver");
        FormShowParameter ver = view.shownForms().get(view.shownForms().size() - 1);
        assertEquals("tctb_tax_ver_changlist", ver.getFormId());
        // The versions list is opened for the org's id.
        assertEquals(org.getLong("id"), ((Number) ver.getCustomParam("orgid")).longValue());
    }

    private static List<Object> f7(BaseView view, String key) {
        // Opens the F7 of the field and runs the list filters it carries through listed, giving
        // the primary keys the list would actually show.
        ListShowParameter lsp = view.f7(key);
        return listed(lsp.getBillFormId(), lsp.getListFilterParameter().getQFilters());
    }

    /** The F7 lists of the org tag (one picked), taxation system, registration type, tax type, accounting standard, industry, aptitude and tax types. */
    @Test
    void f7ListsOfferWhatTheTaxationSystemAllows() {
        DynamicObject cn = china();
        DynamicObject usa = overseas("USA");
        overseas("JPN");
        DynamicObject org = org("O1", cn, usa);
        BaseView view = open(org, null);

        // A1 and B1 differ only in the longnumber prefix; the org tag tree filter keeps A1 and
        // drops B1.
        Object attr = save("bos_org_attribute", "number", "A1", "longnumber", "org-attribute001!A1");
        save("bos_org_attribute", "number", "B1", "longnumber", "org-attribute002!B1");
        ListShowParameter orgattr = view.f7("orgattr");
        assertEquals(Collections.singletonList(attr), listed(orgattr.getBillFormId(), orgattr.getTreeFilterParameter().getQFilters()));
        view.pickF7("orgattr", 0, attr);
        assertEquals(attr, ((DynamicObject) view.getModel().getDataEntity().getDynamicObjectCollection("orgattr").get(0)
                .get("fbasedataid")).getPkValue());
        // Only China is offered until the tctb system parameter turns hwsisopen on.
        assertEquals(Collections.singletonList(1L), f7(view, "taxationsys"));
        Database.execute("insert into t_bas_sysparameter values (?, ?, ?)", new Object[] {100000L, "tctb", "{\"hwsisopen\":true}"});
        // With the parameter on, USA is added but JPN is not, since O1's tax org has rows only for
        // China and USA.
        assertEquals(Arrays.asList(1L, usa.getPkValue()), f7(view, "taxationsys"));

        view.edit("taxationsys", usa.getPkValue());
        // Registration types follow the chosen system: the USA one is listed, the China one is
        // not.
        Object type = save("tax_info_registertype", "taxationsys", usa);
        save("tax_info_registertype", "taxationsys", cn);
        assertEquals(Collections.singletonList(type), f7(view, "registertype"));
        // Only the USA type active since yesterday is listed; the one from the epoch to one day
        // after it has expired and the China one belongs to another system.
        Object now = save("bd_taxcategory", "taxationsysid", usa, "activedate", new Date(System.currentTimeMillis() - DAY));
        save("bd_taxcategory", "taxationsysid", usa, "activedate", new Date(0), "expdate", new Date(DAY));
        save("bd_taxcategory", "taxationsysid", cn, "activedate", new Date(0));
        assertEquals(Collections.singletonList(now), f7(view, "hwstaxtype"));
        DynamicObject bizdef = BusinessDataServiceHelper.newDynamicObject("tpo_tccit_bizdef");
        bizdef.getDynamicObjectCollection("entry_detail").addNew().set("taxationsys", usa);
        SaveServiceHelper.save(new DynamicObject[] {bizdef});
        // A standard counts only when its bizdef has a detail row for the chosen system; the bare
        // kjzz saved next is left out.
        Object kjzz = save("tpo_tccit_bizdef_kjzz", "bizdef", bizdef);
        save("tpo_tccit_bizdef_kjzz");
        assertEquals(Collections.singletonList(kjzz), f7(view, "accountingstandards"));
        Object code = save("tpo_tcvat_industrycode", "taxationsysid", usa, "isleaf", "0");
        assertEquals(Collections.singletonList(code), f7(view, "codeandname"));
        Object apt = save("bd_taxaptitudes", "taxationsys", usa);
        // Aptitudes must belong to the system and be enabled; enable "0" and the China one are
        // excluded.
        save("bd_taxaptitudes", "taxationsys", usa, "enable", "0");
        save("bd_taxaptitudes", "taxationsys", cn);
        assertEquals(Collections.singletonList(apt), f7(view, "taxaptitudes"));
        Object sysType = save("bd_taxcategory", "taxationsysid", usa, "issystem", true);
        // applytaxtype lives in an hwsqualentry row, so one must exist before its F7 can open;
        // only the USA type with issystem true is listed.
        view.getModel().createNewEntryRow("hwsqualentry");
        assertEquals(Collections.singletonList(sysType), f7(view, "applytaxtype"));
    }

    /** Where the prerequisite is empty the F7 is cancelled with a tip; the area list follows the tax type; leaves only for IDN. */
    @Test
    void f7ListsNeedTheirPrerequisite() {
        china();
        // IDN is saved under the fixed id the test gives it; the leaf-only rule below applies to
        // this system.
        DynamicObject idn = ref("bd_taxationsys", save("bd_taxationsys", "id", 2239872413552719872L, "number", "IDN"));
        BaseView view = open(org("O1"), null);

        // With no system chosen the registration type and accounting standard F7s are cancelled
        // and return null.
        assertNull(view.f7("registertype"));
        assertNull(view.f7("accountingstandards"));
        view.getModel().createNewEntryRow("hwsentryentity");
        assertNull(view.f7("hwstaxarea"));
        // Tips arrive in call order: two asking for the taxation system first, then one asking for
        // the tax type for the area F7.
        assertEquals(Arrays.asList("请先选择税收制度。", "请先选择税收制度。", "请先选择税种。"), view.messages());

        Object area = save("bastax_taxareagroup", "number", "Fed");
        save("bastax_taxareagroup", "number", "CA");
        Object withArea = taxType("T1", area);
        Object noArea = taxType("T2");
        view.edit("hwstaxtype", withArea, 0);
        // The area list is the taxarea of the row's tax type, so Fed is offered and CA, not linked
        // to T1, is not.
        assertEquals(Collections.singletonList(area), f7(view, "hwstaxarea"));
        view.edit("hwstaxtype", noArea, 0);
        assertEquals(Collections.emptyList(), f7(view, "hwstaxarea"));

        view.edit("taxationsys", idn.getPkValue());
        Object leaf = save("tpo_tcvat_industrycode", "taxationsysid", idn, "isleaf", "1");
        Object node = save("tpo_tcvat_industrycode", "taxationsysid", idn, "isleaf", "0");
        // For IDN both leaf and non-leaf industry codes are listed until registerplace is set,
        // then only leaves.
        assertEquals(Arrays.asList(leaf, node), f7(view, "codeandname"));
        view.edit("registerplace", true);
        assertEquals(Collections.singletonList(leaf), f7(view, "codeandname"));
    }

    /** Address copy, taxpayer requirements, the investment ceiling and the accounting standard without a system. */
    @Test
    void fieldRulesOfAddressTaxpayerInvestmentAndStandard() {
        BaseView view = open(org("O1"), null);
        Object address = save("bd_admindivision", "number", "BJ");
        view.edit("registeraddress", address);
        // The register address is copied to baseregisteraddress.
        assertEquals(address, value(view, "baseregisteraddress"));

        view.edit("istaxpayer", false);
        assertFalse(must(view, "taxoffice"));
        // Turning istaxpayer off drops the tax office requirement but keeps the taxation system
        // required.
        assertTrue(must(view, "taxationsys"));
        view.edit("istaxpayer", true);
        assertTrue(must(view, "taxoffice") && must(view, "registertime"));

        view.getModel().batchCreateNewEntryRow("entryentity1", 2);
        view.edit("investrate", new BigDecimal("60"), 0);
        view.edit("investrate", new BigDecimal("50"), 1);
        // 60 + 50 = 110 exceeds 100, so the second rate is reset to zero with a tip.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("investrate", 1)));
        view.edit("investrate", new BigDecimal("40"), 1);
        // 60 + 40 = 100 is accepted, so a total of exactly 100 is allowed.
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) view.getModel().getValue("investrate", 1)));

        view.edit("accountingstandards", save("tpo_tccit_bizdef_kjzz"));
        // Without a taxation system the accounting standard is cleared and a tip is shown, the
        // second message below.
        assertNull(view.getModel().getValue("accountingstandards"));
        assertEquals(Arrays.asList("投资比例合计不得大于100%。", "请先选择税收制度。"), view.messages());
    }

    /** The taxation system switches between the China cards and the overseas rows, with their requirements. */
    @Test
    void taxationSystemChangeSwitchesChinaCardsAndOverseasRows() {
        DynamicObject cn = china();
        DynamicObject usa = overseas("USA");
        BaseView view = open(org("O1", cn, usa), usa);
        view.getModel().createNewEntryRow("hwsentryentity");
        // The overseas row and accounting standard are set first so the switch to China is seen to
        // clear them.
        view.edit("accountingstandards", save("tpo_tccit_bizdef_kjzz"));

        view.edit("taxationsys", 1L);
        assertTrue(view.getModel().getEntryEntity("hwsentryentity").isEmpty());
        // The social credit code is taken from the tax org row of the newly chosen system, here
        // USC-O1-001.
        assertEquals("USC-O1-001", value(view, "unifiedsocialcode2"));
        assertTrue(visible(view, "categoryentryentity") && visible(view, "advconap2") && !visible(view, "hwsentryentity"));
        assertTrue(must(view, "taxoffice") && must(view, "registertype") && visible(view, "codeandname"));
        assertNull(view.getModel().getValue("accountingstandards"));

        view.edit("taxationsys", usa.getPkValue());
        // Switching back to USA takes USA's row again and shows the overseas entry instead of the
        // cards.
        assertEquals("USC-O1-USA", value(view, "unifiedsocialcode2"));
        assertTrue(visible(view, "hwsentryentity") && !visible(view, "categoryentryentity"));
        assertTrue(must(view, "hwstaxtype") && !must(view, "registertype") && !visible(view, "codeandname"));
    }

    /** The tax type fills its first area; an aptitude fills its dates and tax type. */
    @Test
    void overseasRowsTakeAreaAndAptitudeDetails() {
        BaseView view = open(org("O1"), null);
        Object area = save("bastax_taxareagroup", "number", "Fed");
        Object type = taxType("T1", area);
        view.getModel().createNewEntryRow("hwsentryentity");
        view.edit("hwstaxtype", type, 0);
        // Choosing a tax type fills the row's area with the type's first taxarea; clearing the
        // type clears the area.
        assertEquals(area, ((DynamicObject) view.getModel().getValue("hwstaxarea", 0)).getPkValue());
        view.edit("hwstaxtype", null, 0);
        assertNull(view.getModel().getValue("hwstaxarea", 0));

        Date start = DateUtils.stringToDate("2024-01-01");
        // The aptitude carries a start date, no end date and a tax category, which the row copies
        // on selection.
        Object apt = save("bd_taxaptitudes", "startdate", start, "enddate", null, "taxcategory", ref("bd_taxcategory", type));
        view.getModel().createNewEntryRow("hwsqualentry");
        view.edit("taxaptitudes", apt, 0);
        assertEquals(start, view.getModel().getValue("qualstartdate", 0));
        // The aptitude's tax category becomes the first applytaxtype of the row.
        assertEquals(type, ((DynamicObject) view.getModel().getEntryRowEntity("hwsqualentry", 0)
                .getDynamicObjectCollection("applytaxtype").get(0).get("fbasedataid")).getPkValue());
    }

    /** doOperate checks, runs the operation and updates the tax org's taxpayer detail. */
    @Test
    void doOperateChecksThenSavesAndMarksTheTaxOrg() {
        DynamicObject cn = china();
        DynamicObject org = org("O1", cn);
        BaseView view = open(org, cn);
        // istaxpayer off keeps the required fields down to the taxation system, which is already
        // set.
        view.edit("istaxpayer", false);

        OperationResult saved = plugin(view).doOperate("save");

        assertTrue(saved.isSuccess(), saved.getMessage());
        // After a successful save the record is flagged initial with billstatus A.
        assertEquals(Arrays.asList(true, "A"), Arrays.asList(value(view, "isinitial"), value(view, "billstatus")));
        DynamicObject taxOrg = ref("bastax_taxorg", org.getPkValue());
        // Saving writes taxpayerdetail "1" to both the tax org header and its China row.
        assertEquals(Arrays.asList("1", "1"), Arrays.asList(taxOrg.getString("taxpayerdetail"),
                taxOrg.getDynamicObjectCollection("entryentity").get(0).getString("entry_taxpayerdetail")));
        // A pending taxtypechange in the page cache must survive submit and be cleared once audit
        // succeeds.
        view.getPageCache().put("taxtypechange", "yhs");
        assertTrue(plugin(view).doOperate("submit").isSuccess());
        // A submitted record (status B) may no longer be saved.
        assertEquals("纳税主体信息的单据状态为B，不能执行save操作。", plugin(view).doOperate("save").getMessage());
        assertTrue(plugin(view).doOperate("audit").isSuccess());
        assertNull(view.getPageCache().get("taxtypechange"));

        BaseView second = open(org, cn);
        second.edit("istaxpayer", false);
        // A second record for the same org and system is refused.
        assertEquals("一个税收制度只能维护一个纳税主体信息。", plugin(second).doOperate("save").getMessage());
        second.edit("istaxpayer", true);
        second.getModel().setValue("taxationsys", null);
        // With istaxpayer on and no system, the tip lists every missing required field; with it
        // off only the system is named.
        assertEquals("请填写：税收制度，主管税务机关，成立时间，注册地址。", plugin(second).doOperate("save").getMessage());
        second.edit("istaxpayer", false);
        assertEquals("请填写。税收制度。", plugin(second).doOperate("save").getMessage());
        // An org saved without a tax org cannot be saved as a taxpayer record.
        assertEquals("税务组织信息未生成，请先同步税务组织。", plugin(open(ref("bos_org", save("bos_org", "number", "O2")), cn))
                .doOperate("save").getMessage());
    }

    /** A China record is not deleted while its tax org is referenced; afterwards the taxpayer detail is cleared. */
    @Test
    void doOperateDeleteIsRefusedWhileReferencedThenClearsTheDetail() {
        DynamicObject cn = china();
        DynamicObject org = org("O1", cn);
        BaseView view = open(org, cn);
        view.edit("istaxpayer", false);
        plugin(view).doOperate("save");
        // A declaration that references the org blocks deletion of the China record.
        Object declaration = save("tpo_declare_main_tsc", "org", org);

        assertEquals("该税务组织已被申报表引用，不能删除。", plugin(view).doOperate("delete").getMessage());
        DynamicObject moved = ref("tpo_declare_main_tsc", declaration);
        moved.set("org", null);
        SaveServiceHelper.save(new DynamicObject[] {moved});
        assertTrue(plugin(view).doOperate("delete").isSuccess());
        // Once deletion goes through, taxpayerdetail on the tax org is emptied.
        assertEquals("", ref("bastax_taxorg", org.getPkValue()).getString("taxpayerdetail"));
    }

    /** With a state corporate income tax enabled, the federal one may not be disabled. */
    @Test
    void doOperateKeepsTheFederalTaxWhileAStateTaxIsEnabled() {
        DynamicObject usa = overseas("USA");
        BaseView view = open(org("O1", usa), usa);
        view.edit("istaxpayer", false);
        Object type = save("bd_taxcategory", "number", "USA-CIT");
        Object fed = save("bastax_taxareagroup", "number", "Fed");
        Object state = save("bastax_taxareagroup", "number", "CA");
        view.getModel().batchCreateNewEntryRow("hwsentryentity", 2);
        view.edit("hwstaxtype", type, 0);
        view.edit("hwstaxarea", fed, 0);
        view.edit("hwstaxtype", type, 1);
        view.edit("hwstaxarea", state, 1);
        // Only the CA row is enabled while the Fed row of the same tax type stays disabled, which
        // save refuses.
        view.edit("hwsenable", true, 1);

        assertEquals("存在州公司所得税启用情况下，联邦公司所得税不可禁用。", plugin(view).doOperate("save").getMessage());
        view.edit("hwsenable", true, 0);
        // The test also sets financetaxperiod before the save it expects to succeed.
        view.edit("financetaxperiod", "1");
        OperationResult result = plugin(view).doOperate("save");
        assertTrue(result.isSuccess(), result.getMessage());
    }

    /** Beside a disabled federal tax, tax rows with no tax type or no area are passed over by that check. */
    @Test
    void doOperatePassesOverTaxRowsWithoutTypeOrArea() {
        DynamicObject usa = overseas("USA");
        BaseView view = open(org("O1", usa), usa);
        view.edit("istaxpayer", false);
        view.edit("financetaxperiod", "1");
        Object type = save("bd_taxcategory", "number", "USA-CIT");
        view.getModel().batchCreateNewEntryRow("hwsentryentity", 3);
        view.edit("hwstaxtype", type, 0);
        view.edit("hwstaxarea", save("bastax_taxareagroup", "number", "Fed"), 0);
        // Row 1 has neither tax type nor area and row 2 has a type but no area; neither counts as
        // an enabled state tax beside the disabled Fed row.
        view.edit("hwstaxtype", type, 2);

        OperationResult result = plugin(view).doOperate("save");
        assertTrue(result.isSuccess(), result.getMessage());
    }
}
