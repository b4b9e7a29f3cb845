/*
 * Checks the new tax calendar rule form. It is opened with the taxation system's key as groupId
 * and defaults the area group from that system's country. Its area group picker lists only groups
 * with an area in the country, and its category picker lists only categories of the system in the
 * chosen group. Changing the group clears the category. On save, an empty name is built from
 * system, group, category and cycle, while a typed name is kept. Setup saves country CN, system
 * CNTax and two grouped areas, plus a group with no area.
 */
package kd.taxc.tctb.formplugin.taxcalendarlist;

import static kd.taxc.tctb.formplugin.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaxCalendarRuleEditPluginTest {
    private DynamicObject system;
    private DynamicObject groupB;
    private DynamicObject groupA;

    @BeforeEach
    void data() {
        Host.reset();
        DynamicObject country = save("bd_country", "name", "CN");
        system = save("bd_taxationsys", "name", "CNTax", "countryid", country);
        groupB = save("bastax_taxareagroup", "name", "South");
        groupA = save("bastax_taxareagroup", "name", "North");
        // South is saved first but its area is numbered 02, while North's area is 01; the form
        // defaults to North.
        save("bastax_taxarea", "number", "02", "country", country, "group", groupB);
        save("bastax_taxarea", "number", "01", "country", country, "group", groupA);
        // Elsewhere has no area, so it never appears in the area group picker.
        save("bastax_taxareagroup", "name", "Elsewhere");
    }

    private BaseView openNew(DynamicObject taxationSystem) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tctb_taxcalendar_rule");
        // groupId carries the taxation system's key, and the form takes its defaults from that
        // system.
        p.setCustomParam("groupId", taxationSystem.getPkValue());
        return Host.open(p);
    }

    private static DynamicObject category(String name, DynamicObject taxationSystem, DynamicObject areaGroup) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bd_taxcategory");
        o.set("name", name);
        o.set("taxationsysid", taxationSystem);
        // taxarea is a multi-value field, and each fbasedataid row links the category to one area
        // group.
        o.getDynamicObjectCollection("taxarea").addNew().set("fbasedataid", areaGroup);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** The names of the rows the F7 list of the field shows. */
    private static List<String> f7Rows(BaseView view, String field) {
        ListShowParameter lsp = view.f7(field);
        // Runs the picker's filters through Query, so only records those filters allow are
        // counted.
        return Query.objects(lsp.getBillFormId(), lsp.getListFilterParameter().getQFilters().toArray(new QFilter[0]), null)
                .stream().map(o -> o.getString("name")).collect(Collectors.toList());
    }

    @Test
    void newRuleTakesTheAreaGroupFiltersF7sAndComposesItsNameOnSave() {
        DynamicObject vat = category("VAT", system, groupA);
        category("Other", save("bd_taxationsys"), groupA);
        category("South", system, groupB);
        BaseView view = openNew(system);
        assertEquals("North", ((DynamicObject) view.getModel().getValue("taxareagroup")).getString("name"));
        assertEquals(List.of("South", "North"), f7Rows(view, "taxareagroup"));
        // Other belongs to another system and the South category to group South, so only VAT is
        // offered.
        assertEquals(List.of("VAT"), f7Rows(view, "taxcategory"));

        view.pickF7("taxcategory", -1, vat.getPkValue());
        // Changing the area group drops the category picked under the old group.
        view.edit("taxareagroup", groupB.getPkValue());
        assertNull(view.getModel().getValue("taxcategory"));

        view.edit("taxareagroup", groupA.getPkValue());
        view.pickF7("taxcategory", -1, vat.getPkValue());
        view.edit("taxcycle", "quarter");
        view.invokeOperation("save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "tctb_taxcalendar_rule");
        // The saved name joins system, group and category names with the label 按季 for quarter,
        // separated by underscores.
        assertEquals("CNTax_North_VAT_按季", saved.getString("name"));
    }

    @Test
    void missingAreaGroupOrCountryLeavesF7sEmptyAndATypedNameStays() {
        // The country has no area, so no group is defaulted and the group picker is empty. The
        // category picker returns null and a message asks for the area group first.
        BaseView view = openNew(save("bd_taxationsys", "name", "Nowhere", "countryid", save("bd_country")));
        assertNull(view.getModel().getValue("taxareagroup"));
        assertEquals(List.of(), f7Rows(view, "taxareagroup"));
        assertNull(view.f7("taxcategory"));
        assertEquals("请先选择“税收辖区”。", view.messages().get(0));

        view.edit("taxareagroup", groupA.getPkValue());
        view.pickF7("taxcategory", -1, save("bd_taxcategory", "name", "VAT").getPkValue());
        // A name typed before saving stays as typed.
        view.edit("name", "My rule");
        view.invokeOperation("save");
        assertEquals("My rule", view.getModel().getDataEntity().getString("name"));
    }

    @Test
    void aSystemWithNoCountryOpensWithNoAreaGroupAndListsNone() {
        BaseView view = openNew(save("bd_taxationsys", "name", "Stateless"));
        assertNull(view.getModel().getValue("taxareagroup"));
        assertEquals(List.of(), f7Rows(view, "taxareagroup"));
    }

    @Test
    void aClearedSystemListsNoCategoryAndSavesWithNoComposedName() {
        category("VAT", system, groupA);
        BaseView view = openNew(system);
        // Clearing the system empties the category picker, and saving leaves the name null.
        view.edit("group", null);
        assertEquals(List.of(), f7Rows(view, "taxcategory"));
        view.invokeOperation("save");
        assertNull(view.getModel().getDataEntity().getString("name"));
    }
}
