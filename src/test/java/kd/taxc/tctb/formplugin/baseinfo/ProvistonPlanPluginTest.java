/*
 * Exercises the provision-plan form and the provision-item list through the in-memory Host, which
 * opens forms, applies edits and records messages without a server. Every test starts from the
 * records saved in data(): one taxation system numbered CHN and two tax categories under it, so
 * tests can refer to system 1 and categories 1 and 3 by id. Each test then opens a view and drives
 * it with edit, f7 and pickF7 calls in the order a user would. It then checks model values,
 * control state and the QFilters the plugin places on the F7 pickers.
 */
package kd.taxc.tctb.formplugin.baseinfo;

import static kd.taxc.tctb.formplugin.TestRecords.id;
import static kd.taxc.tctb.formplugin.TestRecords.save;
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

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.host.Permissions;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.formplugin.TestRecords;

class ProvistonPlanPluginTest {
    private static final String PLAN = "itp_proviston_plan";

    @BeforeEach
    void data() {
        Host.reset();
        DynamicObject chn = save("bd_taxationsys", "id", 1L, "number", "CHN", "name", "中国税制");
        save("bd_taxcategory", "id", 1L, "number", "001", "taxationsysid", chn);
        save("bd_taxcategory", "id", 3L, "number", "003", "taxationsysid", chn);
    }

    /**
     * Looks through the list filters the plugin attached to a picker and returns the value of the
     * first QFilter on the given property, or null when there is none. Tests compare that value
     * with the expected set or list of numbers or ids.
     */
    private static Object filterValue(ListShowParameter lsp, String property) {
        return lsp.getListFilterParameter().getQFilters().stream().filter(f -> property.equals(f.getProperty()))
                .findFirst().map(QFilter::getValue).orElse(null);
    }

    @Test
    void newPlanStartsIn2000AndCascadesThroughItsPickers() {
        DynamicObject group = save("bastax_taxareagroup", "id", 1708040530098667520L, "number", "CN");
        DynamicObject country = save("bd_country", "number", "US");
        DynamicObject usGroup = save("bastax_taxareagroup", "number", "US-CA");
        save("bastax_taxarea", "number", "CA", "country", country, "group", usGroup);
        DynamicObject usa = save("bd_taxationsys", "number", "USA", "countryid", country);
        BaseView view = Host.open(PLAN);
        assertEquals(DateUtils.stringToDate("2000-01-01"), view.getModel().getValue("startdate"));

        // f7 returns null when the picker is refused, and the refusal text is the first message
        // recorded on the view.
        assertNull(view.f7("taxsystem"));
        assertEquals("请先填写“方案用途”。", view.messages().get(0));
        view.edit("planuse", ",1,");
        assertEquals(Collections.singleton("CHN"), filterValue(view.f7("taxsystem"), "number"));
        view.edit("taxsystem", 1L);
        assertEquals(group.getPkValue(), ((DynamicObject) view.getModel().getValue("taxarea")).getPkValue());
        assertFalse(view.getControl("taxarea").isEnable());
        // Both categories have taxationsysid CHN, so the tax-type picker is limited to numbers 001
        // and 003, in that order.
        assertEquals("[001, 003]", filterValue(view.f7("taxtype"), "number").toString());

        // A system that has a country makes the area follow the group of the tax areas under that
        // country, here US-CA. The area stays editable, but its picker is limited to that one
        // group id.
        view.edit("taxsystem", usa.getPkValue());
        assertEquals(usGroup.getPkValue(), ((DynamicObject) view.getModel().getValue("taxarea")).getPkValue());
        assertTrue(view.getControl("taxarea").isEnable());
        assertEquals(Collections.singletonList(usGroup.getPkValue()), filterValue(view.f7("taxarea"), "id"));

        view.edit("taxsystem", 1L);
        view.edit("taxtype", 3L);
        // Changing the plan use after choosing a system, type and area clears all three, so a plan
        // never keeps a system chosen under another use.
        view.edit("planuse", ",2,");
        assertNull(view.getModel().getValue("taxsystem"));
        assertNull(view.getModel().getValue("taxtype"));
        assertNull(view.getModel().getValue("taxarea"));

        DynamicObject map = save("tctb_orgmapentity", "number", "M1");
        // An entry row must exist before an entry field at row 0 can be edited; the org-map picker
        // is then limited to the one saved map.
        view.getModel().createNewEntryRow("entryentity");
        view.edit("orgmap", map.getPkValue(), 0);
        assertEquals(Collections.singletonList(map.getPkValue()), filterValue(view.f7("orgmap", 0), "id"));
    }

    @Test
    void clearingAnOrgMapClearsItsPropertyAndNoConfigMeansOneDimension() {
        // The org map carries auxiliary property A1 in mapobjectnew. The row copies it into
        // fzproperty and drops it again when the map is cleared.
        DynamicObject map = save("tctb_orgmapentity", "number", "M1", "mapobjectnew", save("bd_auxproperty", "number", "A1"));
        BaseView view = Host.open(PLAN);
        view.getModel().createNewEntryRow("entryentity");
        view.edit("orgmap", map.getPkValue(), 0);
        assertEquals("A1", ((DynamicObject) view.getModel().getValue("fzproperty", 0)).getString("number"));
        view.edit("orgmap", null, 0);
        assertNull(view.getModel().getValue("fzproperty", 0));
        // With no configuration saved for the chosen tax, the business-dimension picker allows
        // only a single pick.
        assertFalse(view.f7("businessdimension").isMultiSelect());
    }

    @Test
    void configurationTableDrivesDimensionAndCycle() {
        // The dimension switch stays hidden and cycle stays disabled until use 1, system 1 and
        // type 3 are chosen. That choice enables both, makes cycle required and leaves only
        // quarter and year as its options.
        BaseView view = Host.open(PLAN);
        assertFalse(view.getControl("isdimprovision").isVisible());
        assertFalse(view.getControl("cycle").isEnable());
        view.edit("planuse", ",1,");
        view.edit("taxsystem", 1L);
        view.edit("taxtype", 3L);
        assertTrue(view.getControl("isdimprovision").isEnable());
        assertTrue(((FieldEdit) view.getControl("cycle")).isMustInput());
        assertEquals(Arrays.asList("quarter", "year"), ((ComboEdit) view.getControl("cycle")).getComboItems().stream()
                .map(i -> i.getValue()).collect(Collectors.toList()));
        // An empty id list means that the picker offers no business dimension for this
        // combination.
        assertEquals(Collections.emptyList(), filterValue(view.f7("businessdimension"), "id"));

        // Turning the switch on sets the provision dimension to businessdimension and locks it.
        // Choosing book type main then turns the switch off and unlocks the dimension.
        view.edit("isdimprovision", true);
        assertEquals("businessdimension", view.getModel().getValue("provisiondimension"));
        assertFalse(view.getControl("provisiondimension").isEnable());
        view.edit("booktype", "main");
        assertEquals(Boolean.FALSE, view.getModel().getValue("isdimprovision"));
        assertTrue(view.getControl("provisiondimension").isEnable());

        // Under plan use 2, type 1 hides both cycle and the switch, while type 3 turns the switch
        // on and locks it together with the book type.
        view.edit("planuse", ",2,");
        view.edit("taxsystem", 1L);
        view.edit("taxtype", 1L);
        assertFalse(view.getControl("cycle").isVisible());
        assertFalse(view.getControl("isdimprovision").isVisible());
        view.edit("taxtype", 3L);
        assertEquals(Boolean.TRUE, view.getModel().getValue("isdimprovision"));
        assertFalse(view.getControl("isdimprovision").isEnable());
        assertFalse(view.getControl("booktype").isEnable());
        assertTrue(view.getControl("provisiondimension").isEnable());
    }

    @Test
    void savedPlanIsLockedBySystemSetPermissionAndReference() {
        // The current org is set before any plan is saved, so the permission grant below has an
        // org to apply to.
        RequestContext.get().setOrgId(save("bos_org", "number", "O1").getLong("id"));
        DynamicObject system = save(PLAN, "number", "SYS", "systemset", "1");
        DynamicObject own = save(PLAN, "number", "OWN");
        // A plan saved with systemset 1 keeps its name locked but leaves its plan use editable.
        BaseView view = Host.open(PLAN, system.getPkValue(), OperationStatus.EDIT);
        assertFalse(view.getControl("name").isEnable());
        assertTrue(view.getControl("planuse").isEnable());

        view = Host.open(PLAN, own.getPkValue(), OperationStatus.EDIT);
        // Save stays disabled until the permission is granted. After that, an itp_proviston_taxes
        // record that refers to the plan locks its plan use.
        assertFalse(view.getControl("save").isEnable());
        Permissions.grant(RequestContext.get().getCurrUserId(), PLAN, "4715a0df000000ac", RequestContext.get().getOrgId());
        save("itp_proviston_taxes", "taxplan", own);
        view = Host.open(PLAN, own.getPkValue(), OperationStatus.EDIT);
        assertTrue(view.getControl("save").isEnable());
        assertFalse(view.getControl("planuse").isEnable());
    }

    @Test
    void importedPlanWithoutNumberGetsOneFromTheCodeRule() {
        // The first row has no number and the second has P-9. After import, the first gets a
        // non-empty number from the code rule and the second keeps its own.
        Host.importRows(PLAN, Arrays.asList(new JSONObject().fluentPut("name", "A"),
                new JSONObject().fluentPut("name", "B").fluentPut("number", "P-9")), Collections.emptyMap());
        // The assertions take index 0 as row A and index 1 as row B.
        List<DynamicObject> plans = Arrays.asList(BusinessDataServiceHelper.load(PLAN, "number,name", null));
        assertEquals(2, plans.size());
        assertFalse(plans.get(0).getString("number").isEmpty());
        assertEquals("P-9", plans.get(1).getString("number"));
    }

    @Test
    void itemListFiltersByMenuAndSurchargeNameAndDefaultsToChina() {
        // Category 6 has no taxation system. Four items are saved, and the last one has no system
        // either.
        save("bd_taxcategory", "id", 6L, "number", "006");
        DynamicObject zzs = save("itp_proviston_item", "name", "增值税计提", "taxtype", 1L, "taxsystem", 1L);
        save("itp_proviston_item", "name", "所得税计提", "taxtype", 3L, "taxsystem", 1L);
        DynamicObject cjs = save("itp_proviston_item", "name", "城建税计提", "taxtype", 6L, "taxsystem", 1L);
        save("itp_proviston_item", "name", "境外计提", "taxtype", 1L);
        // filterKey zzs on its own keeps only the item with tax type 1 under system 1, and the
        // common filter defaults to the CHN system name. Adding a surcharge name in filterFjsf
        // also keeps the matching type-6 item, listed after it.
        ListView list = Host.openList("itp_proviston_item", Collections.singletonMap("filterKey", "zzs"));
        assertEquals(Collections.singletonList(id(zzs)), ids(list));
        assertEquals("中国税制", ((CommonFilterColumn) list.getFilterContainer().getCommonFilterColumns().get(0)).getDefaultValue());
        JSONObject params = new JSONObject().fluentPut("filterKey", "zzs").fluentPut("filterFjsf", "城建");
        assertEquals(Arrays.asList(id(zzs), id(cjs)), ids(Host.openList("itp_proviston_item", params)));
        // Opened with no parameters, the list shows three of the four saved items.
        assertEquals(3, Host.openList("itp_proviston_item").rows().size());
    }

    /**
     * Maps the list rows to their ids through TestRecords.id, so they can be compared in order
     * with the expected ids.
     */
    private static List<Long> ids(ListView list) {
        return list.rows().stream().map(TestRecords::id).collect(Collectors.toList());
    }
}
