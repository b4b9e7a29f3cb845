/*
 * Tests the org-mapping scheme edit form through the test host. Picking an auxiliary property
 * fills the mapping object and the name. The picker leaves out properties that a saved scheme
 * already uses. The field is locked once a saved scheme is reopened for edit. Host.reset runs
 * before each test, so records saved in one test are not seen by the next.
 */
package kd.taxc.tctb.formplugin.org.mapping;

import static kd.taxc.tctb.formplugin.datasource.DataSourceEditPluginTest.listed;
import static kd.taxc.tctb.formplugin.datasource.DataSourceEditPluginTest.save;
import static kd.taxc.tctb.formplugin.org.mapping.OrgMapRelationEditPluginTest.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class OrgMapEntityEditTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Saves an auxiliary property whose value source refers to an entity object created with the
     * source as its id and number. A null source leaves valuesource null, and the test shows the
     * form then maps to the assistant-data detail entity.
     */
    private static Object aux(String name, String valueType, String source) {
        Object object = source == null ? null : save("bos_entityobject", "id", source, "number", source);
        return save("bd_auxproperty", "name", name, "valuetype", valueType,
                "valuesource", object == null ? null : ref("bos_entityobject", object));
    }

    @Test
    void mappingPropertyDerivesObjectAndNameHidesMappedSourcesAndLocksOnEdit() {
        // This entity object must exist before the level property is picked, because a property
        // with no value source maps to it.
        save("bos_entityobject", "id", "bos_assistantdata_detail", "number", "bos_assistantdata_detail");
        Object customer = aux("客户", "1", "bd_customer");
        Object supplier = aux("供应商", "1", "bd_supplier");
        Object level = aux("等级", "2", null);
        // A saved scheme already uses the customer property, so the picker is expected to list
        // only supplier and level.
        save("tctb_orgmapentity", "name", "客户", "mapobjectnew", ref("bd_auxproperty", customer));

        BaseView view = Host.open("tctb_orgmapentity");
        assertTrue(view.<Control>getControl("mapobjectnew").isEnable());
        assertEquals(Arrays.asList(supplier, level), listed("bd_auxproperty",
                view.f7("mapobjectnew").getListFilterParameter().getQFilters()));
        view.edit("mapobjectnew", supplier);
        assertEquals(Arrays.asList("bd_supplier", "供应商"), Arrays.asList(
                ((DynamicObject) view.getModel().getValue("mapobject")).getPkValue(), view.getModel().getValue("name")));
        view.edit("mapobjectnew", level);
        assertEquals(Arrays.asList("bos_assistantdata_detail", "等级"), Arrays.asList(
                ((DynamicObject) view.getModel().getValue("mapobject")).getPkValue(), view.getModel().getValue("name")));
        view.invokeOperation("save");

        // The field is disabled only when the saved record is reopened in EDIT status; on the new
        // form above it was still enabled.
        BaseView opened = Host.open("tctb_orgmapentity", view.getModel().getDataEntity().getPkValue(), OperationStatus.EDIT);
        assertFalse(opened.<Control>getControl("mapobjectnew").isEnable());
    }
}
