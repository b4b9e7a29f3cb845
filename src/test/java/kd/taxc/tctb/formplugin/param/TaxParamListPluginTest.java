/*
 * Tests the tax-parameter list. On open and on search it syncs tctb_taxparam rows from the JSON
 * parameters that orgs saved for tax apps. It shows those apps in a tree and checks the selection
 * before opening a parameter-apply bill. platform() builds the fixture, which
 * TaxParamPlanPluginTest also reuses: a root org set as the login org, VAT and Off apps in the
 * TAXC cloud, a GL app in another cloud, and their console rows. saveVatParams writes an org's
 * saved values, and params reads the synced rows back, keyed by paramkey.
 */
package kd.taxc.tctb.formplugin.param;

import static kd.taxc.tctb.formplugin.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaxParamListPluginTest {
    /**
     * App id of the VAT app, used both as the bizapp id and as the app column in the parameter
     * tables.
     */
    static final String VAT = "/TAXC+VAT";
    /**
     * Root org, created fresh for each test and set as the request's org.
     */
    private DynamicObject root;

    @BeforeEach
    void platform() {
        Host.reset();
        root = save("bos_org", "name", "Group");
        RequestContext.get().setOrgId(root.getLong("id"));
        DynamicObject taxc = save("bos_devportal_bizcloud", "number", "TAXC");
        save("bos_devportal_bizapp", "id", VAT, "number", "tcvat", "name", "VAT", "bizcloud", taxc);
        save("bos_devportal_bizapp", "id", "/TAXC+OFF", "number", "tcoff", "name", "Off", "bizcloud", taxc);
        save("bos_devportal_bizapp", "id", "/FI+GL", "number", "gl", "name", "GL", "bizcloud", save("bos_devportal_bizcloud", "number", "FI"));
        // Console rows link each app to the page key tcvat_parameter_conf. The last column is 1
        // for VAT and GL and 0 for Off, and VAT is the only app later shown in the tree.
        sql("insert into t_bas_sysparaconsole values (?, ?, ?, ?)", "c1", VAT, "tcvat_parameter_conf", "1");
        sql("insert into t_bas_sysparaconsole values (?, ?, ?, ?)", "c2", "/TAXC+OFF", "tcvat_parameter_conf", "0");
        sql("insert into t_bas_sysparaconsole values (?, ?, ?, ?)", "c3", "/FI+GL", "tcvat_parameter_conf", "1");
    }

    /**
     * Runs raw SQL on the basedata route for platform tables that have no entity here.
     */
    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /** The values an org saved for the VAT app, as the JSON the platform keeps. */
    static void saveVatParams(DynamicObject org, String json) {
        // Deleting first keeps a single JSON row per org, so a second call replaces the earlier
        // values.
        sql("delete from t_bas_sysparameter where FORGID = ?", org.getLong("id"));
        sql("insert into t_bas_sysparameter values (?, ?, ?)", org.getLong("id"), VAT, json);
    }

    /**
     * Collectors.toMap throws on a duplicate key, so this also fails if the sync left two rows
     * with the same paramkey for the org.
     */
    static Map<String, DynamicObject> params(DynamicObject org) {
        return Query.objects("tctb_taxparam", new QFilter[] {new QFilter("org", "=", org.getLong("id"))}, null).stream()
                .collect(Collectors.toMap(o -> o.getString("paramkey"), o -> o));
    }

    private static List<String> names(List<DynamicObject> rows, String field) {
        return rows.stream().map(o -> o.getString(field)).collect(Collectors.toList());
    }

    @Test
    void openingSyncsTheLoginOrgsParametersOfEnabledTaxApps() {
        // declarescope is a multi-value list with leading and trailing commas, and slrc is a
        // number.
        saveVatParams(root, "{\"deductmode\":\"2\",\"declarescope\":\",a,b,\",\"autoaudit\":true,\"slrc\":0.05}");
        ListView list = Host.openList("tctb_taxparam");

        assertFalse(list.getControl("btnnew").isVisible());
        assertFalse(list.getControl("btndel").isVisible());
        assertEquals(List.of("VAT"), names(list.getTreeModel().nodes(), "name"));
        assertEquals(List.of(VAT), list.filterF7("group.name").get(0).getValue());
        // The org filter defaults to the login org.
        assertEquals(String.valueOf(root.getLong("id")), list.getFilterContainer().getCommonFilterColumns().get(0).getDefaultValue());

        Map<String, DynamicObject> params = params(root);
        // Five parameters are synced even though innosplittaxratescale is not in the JSON; it gets
        // a null paramvalue, and so does slrc.
        assertEquals(List.of("autoaudit", "declarescope", "deductmode", "innosplittaxratescale", "slrc"),
                params.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals(5, list.rows().size());
        DynamicObject deduct = params.get("deductmode");
        // Saved keys are shown as text: deductmode "2" becomes 扫描 through the avalibleval map,
        // true becomes 是, and ",a,b," becomes two names, each followed by ；.
        assertEquals("扫描", deduct.getString("paramvalue"));
        assertEquals("{\"1\":\"勾选\",\"2\":\"扫描\"}", deduct.getString("avalibleval"));
        assertEquals("0", deduct.getString("ismultiple"));
        assertEquals("抵扣方式", deduct.getString("paramname"));
        assertEquals(VAT, deduct.getString("group.id"));
        assertEquals("tcvat_parameter_conf", deduct.getString("pagekey"));
        assertEquals("1", params.get("declarescope").getString("ismultiple"));
        assertEquals("一般；简易；", params.get("declarescope").getString("paramvalue"));
        assertEquals("是", params.get("autoaudit").getString("paramvalue"));
        assertEquals("税率容差", params.get("slrc").getString("paramname"));
        assertNull(params.get("slrc").getString("paramvalue"));
        assertNull(params.get("innosplittaxratescale").getString("paramvalue"));

        // Syncing again updates the same rows and keeps their primary keys. There are still five
        // rows, even though the new JSON holds only two keys.
        saveVatParams(root, "{\"deductmode\":\"1\",\"autoaudit\":false}");
        list.invokeOperation("refresh");
        Map<String, DynamicObject> again = params(root);
        assertEquals(5, again.size());
        assertEquals(deduct.getPkValue(), again.get("deductmode").getPkValue());
        assertEquals("勾选", again.get("deductmode").getString("paramvalue"));
        assertEquals("否", again.get("autoaudit").getString("paramvalue"));
    }

    @Test
    void clickingAnAppNodeListsThatAppsParameters() {
        save("tctb_taxparam", "org", root.getPkValue(), "group", "/TAXC+OFF", "paramkey", "offkey");
        ListView list = Host.openList("tctb_taxparam");
        // The hand-saved Off row shows in the unfiltered list, making six rows. The tree lists
        // only VAT, and clicking it narrows the list to VAT's five rows.
        assertEquals(6, list.rows().size());

        TreeView tree = list.getControl("treeview");
        assertEquals(List.of("VAT"), tree.getNodes().stream().map(TreeNode::getText).collect(Collectors.toList()));
        tree.userClickNode(VAT);
        assertEquals(5, list.rows().size());
    }

    @Test
    void searchSyncsTheChosenOrgsOrThoseNamedInTheScheme() {
        DynamicObject north = save("bos_org", "name", "North branch", "parent", root);
        DynamicObject south = save("bos_org", "name", "South branch", "parent", root);
        ListView list = Host.openList("tctb_taxparam");
        // Opening the list synced only the login org.
        assertEquals(5, params(root).size());

        Map<String, List<Object>> orgs = new HashMap<>();
        orgs.put("org.id", List.of(String.valueOf(north.getLong("id")), String.valueOf(south.getLong("id"))));
        // Searching by org ids syncs each chosen org, so each branch gets five rows and the list
        // shows ten.
        list.search(orgs, Collections.emptyList());
        assertEquals(5, params(north).size());
        assertEquals(10, list.rows().size());

        // A branch created after the list opened is synced when a scheme row filters on org name;
        // compare code 60 is passed as given.
        DynamicObject east = save("bos_org", "name", "East branch", "parent", root);
        Map<String, List<Object>> row = new HashMap<>();
        row.put("FieldName", List.of("org.name"));
        row.put("Compare", List.of("60"));
        row.put("Value", List.of("East"));
        list.search(new HashMap<>(), List.of(row));
        assertEquals(5, params(east).size());
    }

    @Test
    void planF7ListHidesOrgAndValueColumns() {
        // The hide param cuts the list down to the app and parameter-name columns; without it the
        // list shows five columns.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("tctb_taxparam");
        lsp.setCustomParam("hide", "1");
        List<String> columns = Host.openList(lsp).getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
        assertEquals(List.of("group.name", "paramname"), columns);
        assertEquals(5, Host.openList("tctb_taxparam").getListColumns().size());
    }

    private static String lastMessage(ListView list) {
        return list.messages().get(list.messages().size() - 1);
    }

    @Test
    void createApplyChecksTheSelectionThenOpensTheApplyBill() {
        DynamicObject branch = save("bos_org", "name", "Branch", "parent", root);
        Map<String, Object> atBranch = new HashMap<>();
        // tamBaseInitOrg opens the list at the branch, so its parameters are synced and it is not
        // the root org.
        atBranch.put("tamBaseInitOrg", branch.getLong("id"));
        ListView list = Host.openList("tctb_taxparam", atBranch);
        Map<String, DynamicObject> params = params(branch);

        // slrc is refused for an apply bill, and the message names it and points to the system
        // parameter page.
        list.select(params.get("slrc").getPkValue());
        list.invokeOperation("createapply");
        assertEquals("暂不支持“税率容差”建立申请单，请去“基础服务云>公共设置>参数配置>系统参数>增值税”配置。", lastMessage(list));

        // Outside the root org, a selection that includes autoaudit is refused.
        list.select(params.get("deductmode").getPkValue(), params.get("autoaudit").getPkValue());
        list.invokeOperation("createapply");
        assertEquals("非根组织无法修改自动审核。", lastMessage(list));

        // An apply bill for this org already holds deductmode of VAT. After a refresh the list
        // shows four rows, and selecting deductmode is refused as already in an apply flow.
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("tctb_param_apply");
        apply.set("org", branch);
        apply.getDynamicObjectCollection("entryentity").addNew().set("app", VAT);
        apply.getDynamicObjectCollection("entryentity").get(0).set("paramname", "抵扣方式");
        SaveServiceHelper.save(new DynamicObject[] {apply});
        list.refresh();
        assertEquals(4, list.rows().size());
        list.select(params.get("deductmode").getPkValue());
        list.invokeOperation("createapply");
        assertEquals("所选参数包含已在申请流程中的参数，请勿重复选择。", lastMessage(list));

        list.select(params.get("innosplittaxratescale").getPkValue());
        list.invokeOperation("createapply");
        assertEquals("暂不支持“进项即征即退无法划分税额分配比例小数位数”创建申请单，请去“基础服务云>公共设置>参数配置>系统参数>增值税”配置。", lastMessage(list));
        // None of the refused selections opened a child form.
        assertNull(list.child());

        list.select(params.get("declarescope").getPkValue(), params.get("autoaudit").getPkValue());
        // With the org filter set to the root org, autoaudit is allowed. The apply bill opens with
        // the ids in the order they were selected, passed as the ids param.
        list.getControlFilters().setFilter("org.id", List.of(String.valueOf(root.getLong("id"))));
        list.invokeOperation("createapply");
        assertEquals("tctb_param_apply", list.child().getFormId());
        assertEquals(List.of(params.get("declarescope").getLong("id"), params.get("autoaudit").getLong("id")),
                ((List<?>) list.child().getFormShowParameter().getCustomParam("ids")).stream()
                        .map(id -> ((Number) id).longValue()).collect(Collectors.toList()));

        // viewapply opens a list of apply bills.
        list.invokeOperation("viewapply");
        ListShowParameter shown = (ListShowParameter) list.shownForms().get(list.shownForms().size() - 1);
        assertEquals("tctb_param_apply", shown.getBillFormId());
    }
}
