/*
 * Drives the custom data-source form through the in-memory Host. The user picks a group, an entity
 * and its fields, generates the field grid, and saves; tests then check the grid rows, the flags
 * set on them and the messages raised. The static helpers save and listed return primary keys.
 * pickField and column work on any form with an entryentity grid, including the field picker and
 * the drill-down dialog. The view field holds the form under test, and open() must run first
 * because the other instance helpers read it.
 */
package kd.taxc.tctb.formplugin.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctb.formplugin.TestRecords;

public class DataSourceEditPluginTest {
    /**
     * Set by open and sometimes replaced within a test; it is null until then.
     */
    private BaseView view;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Saves a record and returns only its primary key, which is the value that edits and F7 picks
     * take.
     */
    public static Object save(String entity, Object... keyValues) {
        return TestRecords.save(entity, keyValues).getPkValue();
    }

    /**
     * Runs the filters the plugin built for a picker against the stored records and returns the
     * keys that pass. A test can then check what the picker would offer, not how the filter is
     * written.
     */
    public static List<Object> listed(String entity, List<QFilter> filters) {
        return Query.objects(entity, filters.toArray(new QFilter[0]), null).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** The user opens the field picker of the description field and picks the field. */
    static void pickField(BaseView form, String desc, String field) {
        form.click(desc);
        BaseView picker = form.child();
        // The row to select is the position of field in the picker's fieldvalue column, and OK
        // then returns that row to the form.
        picker.selectRows("entryentity", column(picker, "fieldvalue").indexOf(field));
        picker.click("btnok");
    }

    public static List<String> column(BaseView form, String key) {
        // Reads one column of the entryentity grid on the given form, as strings in row order.
        return form.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString(key)).collect(Collectors.toList());
    }

    private void open(String groupNumber) {
        // Each test begins with a fresh form whose group is a new record numbered and named
        // groupNumber; the tests use ds_yscj and ds_nsqs.
        view = Host.open("tctb_custom_datasource");
        view.edit("group", save("tctb_datasource_group", "number", groupNumber, "name", groupNumber));
    }

    /**
     * Tests pass -1 for header fields such as datefield, and a grid index for entry fields.
     */
    private Object value(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    /**
     * Finds the grid row of a field name so that tests need not hard-code positions; returns -1
     * when the name is absent.
     */
    private int row(String fieldname) {
        return column(view, "fieldname").indexOf(fieldname);
    }

    /**
     * Lists the fieldname of every grid row whose given boolean flag column is set, in row order.
     */
    private List<String> flagged(String flag) {
        return view.getModel().getEntryEntity("entryentity").stream().filter(r -> r.getBoolean(flag))
                .map(r -> r.getString("fieldname")).collect(Collectors.toList());
    }

    /**
     * Returns the newest message, so each save attempt can be checked against the message it
     * produced.
     */
    private String lastMessage() {
        return view.messages().get(view.messages().size() - 1);
    }

    @Test
    void chooseEntitiesAndFieldsGenerateSaveReopenAndCopy() {
        open("ds_yscj");
        view.edit("bizname", "voucher");
        view.click("entityname");
        view.pickInList(save("bos_formmeta", "number", "gl_voucher", "name", "凭证", "modeltype", "BillFormModel"));
        BaseView subPicker = view.child();
        subPicker.selectRows("entryentity", 0);
        subPicker.click("btnok");
        assertEquals("凭证.分录", view.getModel().getValue("subrealname"));
        pickField(view, "orgdesc", "org");
        pickField(view, "datedesc", "bizdate");
        // Generation fills the grid from the entity in this order: header fields, expanded
        // references, then entry fields. The rows picked as org and date get orgstate and
        // datastate.
        view.itemClick("generate");

        assertEquals(Arrays.asList("org", "booktype.number", "booktype.name", "vouchertype.number", "vouchertype.name",
                "period.begindate", "bizdate", "year", "month", "debittotal", "account.number", "account.name", "debitlocal",
                "edescription"),
                column(view, "fieldname"));
        // Row 10 is account.number, whose reference entity is bd_accountview; row 12, debitlocal,
        // is named under the entry.
        assertEquals("bd_accountview", value("fieldsubname", 10));
        assertEquals("分录.借方", value("bizsubname", 12));
        assertEquals(Collections.singletonList("org"), flagged("orgstate"));
        assertEquals(Collections.singletonList("bizdate"), flagged("datastate"));

        // After saving, the record is reopened in edit mode. The descriptions and the date field
        // come back, and the entity can no longer be changed; a copy gets bizname voucher_copy.
        view.invokeOperation("save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        BaseView opened = Host.open("tctb_custom_datasource", pk, OperationStatus.EDIT);
        assertEquals("核算组织", opened.getModel().getValue("orgdesc"));
        assertEquals("bizdate", opened.getModel().getValue("datefield"));
        assertEquals("凭证", opened.getModel().getValue("entityrealname"));
        assertFalse(opened.<Control>getControl("entityname").isEnable());
        assertEquals("voucher_copy", Host.copy("tctb_custom_datasource", pk).getModel().getValue("bizname"));
    }

    @Test
    void generationMarksAmountsExpandsBalanceAndNeverDuplicates() {
        open("ds_yscj");
        view.edit("entityname", "gl_balance");
        view.itemClick("generate");
        view.itemClick("generate");
        assertEquals(Arrays.asList("org", "booktype.number", "booktype.name", "account.number", "account.name",
                "period.begindate", "endlocal"), column(view, "fieldname"));
        assertEquals(Collections.singletonList("endlocal"), flagged("isamount"));
        // endlocal, the only amount row, defaults its access logic to bqhj; rows 0 and 6 both
        // carry state 1.
        assertEquals("bqhj", value("accesslogic", 6));
        assertEquals(Arrays.asList("1", "1"), Arrays.asList(value("state", 0), value("state", 6)));

        // another entity starts from an empty grid; for V3 declarations only the column is an amount
        view.edit("entityname", "tpo_declare_main_tsc");
        view.itemClick("generate");
        assertEquals(Arrays.asList("org", "skssqz", "column", "taxamount"), column(view, "fieldname"));
        assertEquals(Collections.singletonList("column"), flagged("isamount"));
    }

    @Test
    void entityChangeClearsChoicesAndPresetsV3Fields() {
        // A V3 declaration entity makes bblx required and editable, and presets the date and org
        // fields and their descriptions to skssqz and org.
        open("ds_nsqs");
        view.edit("entityname", "tpo_declare_main_tsc");
        FieldEdit bblx = view.getControl("bblx");
        assertTrue(bblx.isMustInput() && bblx.isEnable());
        assertEquals(Arrays.asList("skssqz", "税款所属期止", "org", "组织"), Arrays.asList(value("datefield", -1),
                value("datedesc", -1), value("orgfield", -1), value("orgdesc", -1)));

        // Switching to another entity undoes all of this: bblx is neither required nor enabled,
        // and the presets are cleared.
        view.edit("entityname", "gl_balance");
        assertFalse(bblx.isMustInput() || bblx.isEnable());
        assertNull(value("datefield", -1));
        assertNull(value("orgdesc", -1));
    }

    @Test
    void fieldChoicesKeepOneFlaggedRowAndDateExcludesYearAndMonth() {
        open("ds_yscj");
        view.edit("entityname", "gl_voucher");
        view.itemClick("generate");
        pickField(view, "orgdesc", "org");
        pickField(view, "datedesc", "bizdate");
        pickField(view, "yeardesc", "year");
        assertNull(value("datefield", -1));
        assertEquals(Collections.emptyList(), flagged("datastate"));
        pickField(view, "monthdesc", "month");
        assertEquals(Arrays.asList("year", "month"), Arrays.asList(flagged("yearstate").get(0), flagged("monthstate").get(0)));

        // Picking the date again clears year and month. Clearing the date description then empties
        // datefield and its flag, while the org flag stays.
        pickField(view, "datedesc", "bizdate");
        assertNull(value("yearfield", -1));
        assertEquals(Collections.emptyList(), flagged("yearstate"));
        assertEquals(Collections.emptyList(), flagged("monthstate"));
        assertEquals(Collections.singletonList("bizdate"), flagged("datastate"));
        view.edit("datedesc", "");
        assertNull(value("datefield", -1));
        assertEquals(Collections.emptyList(), flagged("datastate"));
        assertEquals(Collections.singletonList("org"), flagged("orgstate"));
    }

    @Test
    void saveChecksEachRuleInTurn() {
        // Save is retried after each fix, so each message shows the next rule that fails. The
        // order is: required header fields, a generated grid, the org field, a date or year and
        // month, the missing half of year and month, then access logic on amount rows.
        open("ds_nsqs");
        view.invokeOperation("save");
        assertEquals("有内容未按要求填写：业务名称、表单、适用取数规则", lastMessage());
        view.edit("bizname", "vat");
        view.edit("peekrule", new Object[] {save("tctb_peekrule", "number", "r1")});
        view.edit("entityname", "gl_voucher");
        view.invokeOperation("save");
        assertEquals("请先点击生成按钮，生成实体字段。", lastMessage());
        view.itemClick("generate");
        view.invokeOperation("save");
        assertEquals("请先录入“组织字段”。", lastMessage());
        pickField(view, "orgdesc", "org");
        view.invokeOperation("save");
        assertEquals("请先录入“时间字段”或“年份字段”、“月份字段”。", lastMessage());
        pickField(view, "yeardesc", "year");
        view.invokeOperation("save");
        assertEquals("请先录入“月份字段”。", lastMessage());
        view.edit("yeardesc", "");
        pickField(view, "monthdesc", "month");
        view.invokeOperation("save");
        assertEquals("请先录入“年份字段”。", lastMessage());
        pickField(view, "yeardesc", "year");
        view.edit("accesslogic", "", row("debittotal"));
        view.invokeOperation("save");
        assertEquals("第10行。借方合计为金额字段必须设置取数逻辑。", lastMessage());
        view.edit("accesslogic", "bqhj", row("debittotal"));

        // the voucher has entries and none was chosen: saved only once the user confirms
        view.invokeOperation("save");
        assertEquals("存在关联表单未选择，确定不关联吗？", lastMessage());
        // The form already has a key before anything is stored, so the test can show that nothing
        // was written before the answer.
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertFalse(QueryServiceHelper.exists("tctb_custom_datasource", pk));
        view.answer(MessageBoxResult.OK);
        assertTrue(QueryServiceHelper.exists("tctb_custom_datasource", view.getModel().getDataEntity().getPkValue()));

        // A second data source in the same group with the same rule and business name vat is
        // refused, even though its entity differs.
        BaseView first = view;
        view = Host.open("tctb_custom_datasource");
        view.edit("group", first.getModel().getValue("group"));
        view.edit("bizname", "vat");
        view.edit("peekrule", first.getModel().getValue("peekrule"));
        view.edit("entityname", "gl_balance");
        view.invokeOperation("save");
        assertEquals("vat：ds_nsqs下已存在相同的业务名称，请修改。", lastMessage());
    }

    @Test
    void accessMappingOnlyForBasedataRowsAndBlocksTheFilterSwitch() {
        open("ds_yscj");
        view.edit("entityname", "gl_voucher");
        view.itemClick("generate");
        Object orgObject = save("bos_entityobject", "id", "bos_org", "number", "bos_org");
        Object orgMap = save("tctb_orgmapentity", "name", "组织", "mapobject", BusinessDataServiceHelper.loadSingle(orgObject, "bos_entityobject"));
        save("tctb_orgmapentity", "name", "其他");
        // bizdate is not a base-data field, so its mapping picker does not open and a message
        // explains why.
        view.clickRow("entryentity", row("bizdate"));
        assertNull(view.f7("accessmap"));
        assertEquals("实体名称中：只有字段类型是“基础资料”的字段才可以设置取数映射。", lastMessage());

        // For the org row, the multi-select picker offers only the map whose mapobject is bos_org.
        // Picking it also sets the single accessmap value.
        int org = row("org");
        view.clickRow("entryentity", org);
        ListShowParameter list = view.f7("accessmapmult");
        assertEquals(Collections.singletonList(orgMap), listed("tctb_orgmapentity", list.getListFilterParameter().getQFilters()));
        view.pickF7("accessmapmult", org, orgMap);
        assertEquals(orgMap, ((DynamicObject) value("accessmap", org)).getPkValue());
        // Once a mapping is set, turning the filter switch on is undone and a message is shown.
        view.edit("wherestate", true, org);
        assertEquals(false, value("wherestate", org));
        assertEquals("该字段已设置取数映射，不能打开过滤条件开关。", lastMessage());

        Object kept = save("tctb_peekrule", "number", "r1");
        // The rule saved with this fixed id is left out of the rule picker's tree filter, so only
        // r1 is offered.
        save("tctb_peekrule", "id", 1057915015098544128L, "number", "fixed");
        ListShowParameter rules = view.f7("peekrule");
        assertEquals(Collections.singletonList(kept), listed("tctb_peekrule", rules.getTreeFilterParameter().getQFilters()));
    }

    @Test
    void drillDownLinkSettingRoundTrip() {
        open("ds_yscj");
        view.edit("entityname", "gl_voucher");
        view.itemClick("generate");
        int r = row("org");
        view.clickRow("entryentity", r);
        // Turning drill-down on for a row enables its link switch. With the link on, packageData
        // leaves that row's operation item unlocked, while the bizdate row, which has no link,
        // gets a locked one.
        view.edit("drilldown", true, r);
        assertTrue(view.<Control>getControl("drilldownlink").isEnable(r));
        view.edit("drilldownlink", true, r);
        EntryGrid grid = view.getControl("entryentity");
        OperationColItem open = new OperationColItem();
        OperationColItem closed = new OperationColItem();
        grid.packageData(view.getControl("drilldownlinkop"), r, Collections.singletonList(open));
        grid.packageData(view.getControl("drilldownlinkop"), row("bizdate"), Collections.singletonList(closed));
        assertFalse(open.isLocked());
        assertTrue(closed.isLocked());

        // The setting dialog opens with the entity and ID as defaults. Choosing form type 1 and
        // another form resets the value name until a field is picked.
        view.invokeOperation("drilldownlinksetting");
        BaseView dialog = view.child();
        assertEquals(Arrays.asList("gl_voucher", "ID"), Arrays.asList(dialog.getModel().getValue("formalias"),
                dialog.getModel().getValue("valuealias")));
        dialog.edit("formtype", "1");
        dialog.click("formalias");
        dialog.pickInList(save("bos_formmeta", "number", "gl_balance", "name", "余额表", "modeltype", "BaseFormModel"));
        assertEquals("余额表", dialog.getModel().getValue("formalias"));
        assertNull(dialog.getModel().getValue("valuename"));
        pickField(dialog, "valuealias", "id");
        assertEquals("ID", dialog.getModel().getValue("valuealias"));
        // Saving closes the dialog and writes its choices back to the row as a JSON string with
        // formtype, formname and valuename.
        dialog.invokeOperation("save");
        assertTrue(dialog.isClosed());
        JSONObject setting = JSON.parseObject((String) value("drilldownlinksetting", r));
        assertEquals(Arrays.asList("1", "gl_balance", "id"),
                Arrays.asList(setting.get("formtype"), setting.get("formname"), setting.get("valuename")));

        // Reopening the dialog shows the stored form again under its display name.
        view.invokeOperation("drilldownlinksetting");
        assertEquals("余额表", view.child().getModel().getValue("formalias"));

        // Turning drill-down off clears the link flag and its setting, and disables the link
        // switch again.
        view.edit("drilldown", false, r);
        assertEquals(Arrays.asList(false, null), Arrays.asList(value("drilldownlink", r), value("drilldownlinksetting", r)));
        assertFalse(view.<Control>getControl("drilldownlink").isEnable(r));
    }
}
