/*
 * Tests the org-mapping relation bill form. Each row keeps comma-separated tax-type ids in
 * taxcategory and shows their names in applytaxtype. Business objects are picked from the mapping
 * entity of the scheme. The use-org picker is limited by permission and by orgs the scheme already
 * holds. Deleting a filled row asks first. scheme builds a tctb_orgmapentity whose mapping object
 * is an entity object with the entity name as its id, and that entity is the one the
 * business-object list opens.
 */
package kd.taxc.tctb.formplugin.org.mapping;

import static kd.taxc.tctb.formplugin.datasource.DataSourceEditPluginTest.column;
import static kd.taxc.tctb.formplugin.datasource.DataSourceEditPluginTest.listed;
import static kd.taxc.tctb.formplugin.datasource.DataSourceEditPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Permissions;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrgMapRelationEditPluginTest {
    /**
     * Milliseconds in one day, used to set tax-type active and expiry dates relative to now.
     */
    private static final long DAY = 86400000L;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Loads a saved record by primary key so it can be set as a reference field value; the
     * mapping-entity test imports it too.
     */
    static DynamicObject ref(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** A mapping scheme whose mapping object is the entity. */
    private static Object scheme(String entity) {
        Object object = save("bos_entityobject", "id", entity, "number", entity, "name", entity);
        return save("tctb_orgmapentity", "name", entity, "mapobject", ref("bos_entityobject", object));
    }

    private static Object taxType(String name, Date expdate) {
        // The type became active thirty days ago. A null expiry lets it stay pickable, while the
        // expired type later in the test cannot be picked.
        return save("bd_taxcategory", "number", name, "name", name, "activedate", new Date(System.currentTimeMillis() - 30 * DAY),
                "expdate", expdate);
    }

    /**
     * A new bill is built first so the entry row can be added through the collection API; its
     * group, useorg and entry collection are then passed to save as field values. A null useorg is
     * stored as null.
     */
    private static Object relation(Object group, Object useorg, String taxcategory) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("tctb_orgmaprelation");
        bill.set("group", ref("tctb_orgmapentity", group));
        bill.set("useorg", useorg == null ? null : ref("bos_org", useorg));
        bill.getDynamicObjectCollection("entryentity").addNew().set("taxcategory", taxcategory);
        return save("tctb_orgmaprelation", "group", bill.get("group"), "useorg", bill.get("useorg"),
                "entryentity", bill.getDynamicObjectCollection("entryentity"));
    }

    /**
     * Returns the latest message the view showed; it throws if no message was shown.
     */
    private static String last(BaseView view) {
        return view.messages().get(view.messages().size() - 1);
    }

    @Test
    void openShowsTaxTypeNamesAndPicksBusinessObjectsAndTaxTypes() {
        Object vat = taxType("增值税", null);
        Object cit = taxType("企业所得税", new Date(System.currentTimeMillis() + DAY));
        // No tax type is saved with id 999, so only the two real names appear when the form opens.
        Object pk = relation(scheme("bd_customer"), null, vat + "," + cit + ",999");
        BaseView view = Host.open("tctb_orgmaprelation", pk, OperationStatus.EDIT);
        assertEquals("增值税,企业所得税", view.getModel().getValue("applytaxtype", 0));
        // Filling the display names on open must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        // This relation's only id, 998, matches no tax type and is saved with an old display name;
        // when reopened, the stored id must be kept as it is.
        DynamicObject gone = ref("tctb_orgmaprelation", relation(scheme("bd_supplier"), null, "998"));
        gone.getDynamicObjectCollection("entryentity").get(0).set("applytaxtype", "旧税");
        SaveServiceHelper.save(new DynamicObject[] {gone});
        assertEquals("998", Host.open("tctb_orgmaprelation", gone.getPkValue(), OperationStatus.EDIT).getModel().getValue("taxcategory", 0));

        Object c1 = save("bd_customer", "number", "C1", "name", "甲");
        Object c2 = save("bd_customer", "number", "C2", "name", "乙");
        view.clickRow("entryentity", 0);
        view.click("businessnumber");
        // The click opens a multi-select list over the scheme's mapping entity, bd_customer.
        ListShowParameter list = (ListShowParameter) view.shownForms().get(0);
        assertEquals(Arrays.asList("bd_customer", "bos_listf7", true), Arrays.asList(list.getBillFormId(), list.getFormId(), list.isMultiSelect()));
        // Picking two records fills the focused row and adds a row for the second pick, so row 1
        // holds C2 with name 乙.
        view.pickInList(c1, c2);
        assertEquals(Arrays.asList("C1", "C2"), column(view, "businessnumber"));
        assertEquals(Arrays.asList(String.valueOf(c1), "乙"), Arrays.asList(view.getModel().getValue("businessid", 0),
                view.getModel().getValue("businessname", 1)));

        Object expired = taxType("旧税", new Date(System.currentTimeMillis() - DAY));
        view.clickRow("entryentity", 1);
        view.click("applytaxtype");
        // The expired tax type is not allowed by the list, so picking it throws.
        assertThrows(IllegalArgumentException.class, () -> view.pickInList(expired));
        // Names and ids are stored in the order they were picked, not the order they were saved:
        // picking cit then vat gives "企业所得税,增值税" and "cit,vat".
        view.pickInList(cit, vat);
        assertEquals(Arrays.asList("企业所得税,增值税", cit + "," + vat), Arrays.asList(view.getModel().getValue("applytaxtype", 1),
                view.getModel().getValue("taxcategory", 1)));

        // Clearing the name field clears the stored ids, and clearing the business number clears
        // its name and id.
        view.edit("applytaxtype", "", 1);
        assertNull(view.getModel().getValue("taxcategory", 1));
        view.edit("businessnumber", "", 1);
        assertEquals(Arrays.asList(null, null), Arrays.asList(view.getModel().getValue("businessname", 1),
                view.getModel().getValue("businessid", 1)));
    }

    @Test
    void useOrgPickerOffersPermittedOrgsNotYetInTheScheme() {
        BaseView view = Host.open("tctb_orgmaprelation");
        // With no scheme chosen the picker does not open, and a message is shown instead.
        assertNull(view.f7("useorg"));
        assertEquals("请先选择映射方案。", last(view));

        Object a = save("bos_org", "number", "A");
        Object b = save("bos_org", "number", "B");
        save("bos_org", "number", "C");
        Object group = scheme("bd_customer");
        relation(group, a, "");
        // The user is granted orgs A and B. A already has a relation in this scheme and C is not
        // granted, so only B is offered.
        Permissions.grant(RequestContext.get().getCurrUserId(), "tctb_orgmaprelation", "47150e89000000ac", (Long) a, (Long) b);
        view.edit("group", group);
        ListShowParameter list = view.f7("useorg");
        assertEquals(Collections.singletonList(b), listed("bos_org", list.getListFilterParameter().getQFilters()));
    }

    @Test
    void deletingAFilledRowAsksFirst() {
        BaseView view = Host.open("tctb_orgmaprelation");
        view.invokeOperation("newentry");
        view.invokeOperation("newentry");
        view.edit("businessnumber", "C1", 0);
        // Row 0 has a business number, so deleting it needs confirmation, and both rows stay until
        // OK is answered.
        view.selectRows("entryentity", 0);
        view.invokeOperation("deleteentry");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("删除业务对象后，取数时将不再取到该对象的数据，确定要删除吗？", last(view));
        view.answer(MessageBoxResult.OK);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        // The remaining row is empty, so it is removed at once and no second message is added.
        view.selectRows("entryentity", 0);
        view.invokeOperation("deleteentry");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(1, view.messages().size());
    }
}
