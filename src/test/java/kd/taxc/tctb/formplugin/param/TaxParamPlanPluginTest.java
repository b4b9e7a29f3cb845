/*
 * Tests the tax-parameter plan form. Each paramentry row picks a synced parameter, then picks
 * values from tctb_taxparam_value that the parameter allows. A parameter can be set in only one
 * plan per org, and save-and-copy leaves the entries in a new unsaved bill. open() runs the list
 * test's fixture, saves deductmode for its only org and opens a blank plan. Each test opens the
 * paramname picker before it reads params(org).
 */
package kd.taxc.tctb.formplugin.param;

import static kd.taxc.tctb.formplugin.param.TaxParamListPluginTest.VAT;
import static kd.taxc.tctb.formplugin.param.TaxParamListPluginTest.params;
import static kd.taxc.tctb.formplugin.TestRecords.save;
import static kd.taxc.tctb.formplugin.param.TaxParamListPluginTest.saveVatParams;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaxParamPlanPluginTest {
    /**
     * Instance of the list test, used only to run its platform() fixture.
     */
    private final TaxParamListPluginTest platform = new TaxParamListPluginTest();
    private DynamicObject org;
    private BaseView plan;

    @BeforeEach
    void open() {
        platform.platform();
        // The fixture saves just one org, the root.
        org = Query.objects("bos_org", null, null).get(0);
        saveVatParams(org, "{\"deductmode\":\"1\"}");
        plan = Host.open("tctb_taxparam_plan");
    }

    /** The numbers of the rows the F7 list of the field shows, as the list opened from it. */
    private static List<String> f7Rows(BaseView view, String field, int row) {
        // Opens the list that the field's F7 would show and returns its number column.
        return Host.openList(view.f7(field, row)).rows().stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }

    @Test
    void pickParameterAndValueThenSaveAndCopy() {
        DynamicObject check = save("tctb_taxparam_value", "number", "v1", "key", "1");
        save("tctb_taxparam_value", "number", "v2", "key", "2");
        save("tctb_taxparam_value", "number", "v3", "key", "3");
        plan.getModel().createNewEntryRow("paramentry");
        // The value picker does not open until a parameter is chosen on the row.
        assertNull(plan.f7("paramvalue", 0));
        assertEquals("请先选择参数名称", plan.messages().get(0));

        ListShowParameter paramF7 = plan.f7("paramname", 0);
        assertEquals("1", paramF7.getCustomParam("hide"));
        assertEquals(5, Query.objects("tctb_taxparam", paramF7.getListFilterParameter().getQFilters().toArray(new QFilter[0]), null).size());
        DynamicObject deduct = params(org).get("deductmode");
        plan.pickF7("paramname", 0, deduct.getPkValue());
        // deductmode's available values have the keys 1 and 2, so v1 and v2 are listed and v3 with
        // key 3 is not.
        assertEquals(List.of("v1", "v2"), f7Rows(plan, "paramvalue", 0));
        plan.pickF7("paramvalue", 0, check.getPkValue());
        assertEquals(1, ((DynamicObjectCollection) plan.getModel().getValue("paramvalue", 0)).size());
        // Changing the parameter on a row clears that row's values.
        plan.edit("paramname", params(org).get("autoaudit").getPkValue(), 0);
        assertTrue(((DynamicObjectCollection) plan.getModel().getValue("paramvalue", 0)).isEmpty());

        plan.pickF7("paramname", 0, deduct.getPkValue());
        plan.pickF7("paramvalue", 0, check.getPkValue());
        plan.getModel().createNewEntryRow("orgentry");
        plan.edit("org", org.getPkValue(), 0);
        plan.edit("name", "Plan A");
        // savecopy saves Plan A, then leaves a copy in the form with id 0 that keeps the
        // parameter, value and org rows.
        plan.itemClick("savecopy");
        Object saved = Query.objects("tctb_taxparam_plan", null, null).get(0).getPkValue();
        assertEquals(0L, plan.getModel().getValue("id"));
        assertEquals(deduct.getPkValue(), ((DynamicObject) plan.getModel().getValue("paramname", 0)).getPkValue());
        // The values field is a collection whose rows hold the picked id in fbasedataid_id.
        assertEquals(check.getPkValue(), ((DynamicObjectCollection) plan.getModel().getValue("paramvalue", 0)).get(0).get("fbasedataid_id"));
        assertEquals(org.getPkValue(), ((DynamicObject) plan.getModel().getValue("org", 0)).getPkValue());

        plan.edit("name", "Plan B");
        // Saving the copy as Plan B fails because Plan A already sets VAT's deductmode for the
        // same org. The message names the org, app, parameter and plan, and nothing new is saved.
        plan.itemClick("bar_save");
        assertEquals("Group组织的VAT应用抵扣方式参数已在Plan A方案中设置，请在Plan A方案中修改。", plan.messages().get(1));
        assertEquals(1, Query.objects("tctb_taxparam_plan", null, null).size());

        // Saving Plan A again is not blocked by its own rows.
        BaseView first = Host.open("tctb_taxparam_plan", saved, kd.bos.bill.OperationStatus.EDIT);
        first.edit("name", "Plan A2");
        first.itemClick("bar_save");
        assertEquals("Plan A2", Query.objects("tctb_taxparam_plan", null, null).get(0).getString("name"));
    }

    @Test
    void aParameterChangedOnAnotherRowLeavesTheFocusedRowsValue() {
        DynamicObject check = save("tctb_taxparam_value", "number", "v1", "key", "1");
        plan.getModel().createNewEntryRow("paramentry");
        plan.getModel().createNewEntryRow("paramentry");
        plan.clickRow("paramentry", 0);
        plan.f7("paramname", 0);
        Object deduct = params(org).get("deductmode").getPkValue();
        plan.pickF7("paramname", 0, deduct);
        plan.pickF7("paramvalue", 0, check.getPkValue());
        // Editing paramname on row 1 must leave the value of the focused row 0 as it is.
        plan.edit("paramname", deduct, 1);
        assertEquals(1, ((DynamicObjectCollection) plan.getModel().getValue("paramvalue", 0)).size());
    }

    @Test
    void multiSelectOnlyWhereTheParameterAllowsIt() {
        DynamicObject a = save("tctb_taxparam_value", "number", "jtzt_bn", "key", "a");
        DynamicObject b = save("tctb_taxparam_value", "number", "jtzt_sn", "key", "b");
        DynamicObject c = save("tctb_taxparam_value", "number", "bdzt_bn", "key", "c");
        BaseView view = Host.open("tctb_taxparam_plan");
        view.getModel().createNewEntryRow("paramentry");
        view.f7("paramname", 0);
        view.pickF7("paramname", 0, params(org).get("deductmode").getPkValue());
        // deductmode is not multi-select, so picking two values leaves the field empty and shows a
        // message.
        view.pickF7("paramvalue", 0, a.getPkValue(), b.getPkValue());
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("paramvalue", 0)).isEmpty());
        assertEquals("该参数不支持多选。", view.messages().get(0));

        // With ismultiple set to 1, the pair a and c is accepted, but b with a, both jtzt_
        // numbers, is refused with a message and the field is left empty.
        DynamicObject years = save("tctb_taxparam", "org", org.getPkValue(), "group", VAT, "paramkey", "hjtzrznd", "ismultiple", "1");
        view.pickF7("paramname", 0, years.getPkValue());
        view.pickF7("paramvalue", 0, a.getPkValue(), c.getPkValue());
        assertEquals(2, ((DynamicObjectCollection) view.getModel().getValue("paramvalue", 0)).size());
        view.pickF7("paramvalue", 0, b.getPkValue(), a.getPkValue());
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("paramvalue", 0)).isEmpty());
        assertEquals("同一账簿的本年选项与上年选项不能同时选择，请修改。", view.messages().get(1));
    }

    @Test
    void aParameterCountsAsTakenOnlyWhereOnePlanRowHoldsItsKeyAndApp() {
        plan.getModel().createNewEntryRow("paramentry");
        plan.f7("paramname", 0);
        // A second app that also has a parameter keyed autoaudit.
        DynamicObject base = save("bos_devportal_bizapp", "id", "/TAXC+TCTB", "number", "tctb", "name", "Tax base");
        DynamicObject vatAudit = params(org).get("autoaudit");
        DynamicObject split = save("tctb_taxparam", "org", org.getPkValue(), "group", base, "paramkey", "innosplittaxratescale");
        DynamicObject baseAudit = save("tctb_taxparam", "org", org.getPkValue(), "group", base, "paramkey", "autoaudit");
        // Plan D holds VAT's autoaudit and the base app's split parameter. Neither matches both
        // the key and the app of the base app's autoaudit, so Plan E saves with no message.
        DynamicObject planD = BusinessDataServiceHelper.newDynamicObject("tctb_taxparam_plan");
        planD.set("name", "Plan D");
        planD.getDynamicObjectCollection("orgentry").addNew().set("org", org);
        planD.getDynamicObjectCollection("paramentry").addNew().set("paramname", vatAudit);
        planD.getDynamicObjectCollection("paramentry").addNew().set("paramname", split);
        SaveServiceHelper.save(new DynamicObject[] {planD});

        plan.pickF7("paramname", 0, baseAudit.getPkValue());
        plan.getModel().createNewEntryRow("orgentry");
        plan.edit("org", org.getPkValue(), 0);
        plan.edit("name", "Plan E");
        plan.itemClick("bar_save");
        assertTrue(plan.messages().isEmpty());
        // Plan D and Plan E are both saved.
        assertEquals(2, Query.objects("tctb_taxparam_plan", null, null).size());
    }
}
