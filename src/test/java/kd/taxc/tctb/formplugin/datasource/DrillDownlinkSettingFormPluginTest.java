/*
 * Opens the drill-down link setting dialog as if from row 3 of a data source, passing the entity,
 * a map from field names to display names, and a stored JSON setting. Tests then check how the
 * fields load, how they clear one another, and what closing returns. open() runs before each test,
 * and one test calls it again to start a second dialog from the same parameters.
 */
package kd.taxc.tctb.formplugin.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class DrillDownlinkSettingFormPluginTest {
    private BaseView dialog;

    @BeforeEach
    void open() {
        Host.reset();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tctb_drilldownlinksetting");
        p.setCustomParam("entitynumber", "gl_voucher");
        p.setCustomParam("fieldAliasMap", Collections.singletonMap("bizdate", "记账日期"));
        p.setCustomParam("index", 3);
        // The stored setting uses bizdate for both the form and the value, so both alias fields
        // load with its display name from fieldAliasMap.
        p.setCustomParam("drilldownlinksetting", "{\"formtype\":\"2\",\"formname\":\"bizdate\",\"valuename\":\"bizdate\"}");
        dialog = Host.open(p);
    }

    private Object value(String key) {
        return dialog.getModel().getValue(key);
    }

    @Test
    void storedSettingLoadsWithItsAliasesAndClearsFollowTheirFields() {
        assertEquals(Arrays.asList("记账日期", "记账日期"), Arrays.asList(value("formalias"), value("valuealias")));
        // Clearing an alias clears its name field, and clearing formalias clears valuename as
        // well. Changing a type clears the alias that depends on it.
        dialog.edit("valuealias", "");
        assertNull(value("valuename"));
        dialog.edit("valuename", "bizdate");
        dialog.edit("formalias", "");
        assertEquals(Arrays.asList(null, null), Arrays.asList(value("formname"), value("valuename")));
        dialog.edit("valuealias", "x");
        dialog.edit("valuetype", "1");
        assertNull(value("valuealias"));
        dialog.edit("formalias", "x");
        dialog.edit("formtype", "1");
        assertNull(value("formalias"));
    }

    @Test
    void changingTheFormTypeClearsThePageAndItsValue() {
        // The new form type differs from the stored 2, so both the page name and the value name
        // are emptied.
        dialog.edit("formtype", "1");
        assertEquals(Arrays.asList(null, null), Arrays.asList(value("formname"), value("valuename")));
    }

    @Test
    void closingWithChangesAsksToReturnDiscardOrSave() {
        // With an unsaved change, closing asks first. Cancel keeps the dialog open, No closes it
        // and returns the row index with the edited setting, and Yes closes it with no return
        // data.
        dialog.edit("formname", "gl_balance");
        dialog.close();
        dialog.answer(MessageBoxResult.Cancel);
        assertFalse(dialog.isClosed());
        dialog.close();
        dialog.answer(MessageBoxResult.No);
        assertTrue(dialog.isClosed());
        JSONObject data = (JSONObject) dialog.getReturnData();
        assertEquals(3, data.get("index"));
        assertTrue(data.getString("drilldownlinksetting").contains("\"formname\":\"gl_balance\""));

        // Replaces dialog with a fresh one, so the second half starts without the earlier answers.
        open();
        dialog.edit("formname", "gl_balance");
        dialog.close();
        dialog.answer(MessageBoxResult.Yes);
        assertTrue(dialog.isClosed());
        assertNull(dialog.getReturnData());
    }
}
