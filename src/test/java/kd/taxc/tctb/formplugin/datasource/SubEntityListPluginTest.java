/*
 * Opens the sub-entity picker for the voucher and checks that it lists one entry entity with its
 * number, qualified name and type. OK is refused with a message while no row is selected; with a
 * row selected, OK closes the picker and returns that row's number in a JSON object.
 */
package kd.taxc.tctb.formplugin.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class SubEntityListPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void listsTheSubEntitiesAndReturnsTheChosenOne() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tctb_datasource_subentity");
        p.setCustomParam("mainEntity", "gl_voucher");
        BaseView dialog = Host.open(p);
        assertEquals(Arrays.asList("entries", "凭证.分录", "分录"), Arrays.asList(dialog.getModel().getValue("number", 0),
                dialog.getModel().getValue("name", 0), dialog.getModel().getValue("type", 0)));
        assertEquals(1, dialog.getModel().getEntryRowCount("entryentity"));

        // Without a selection the dialog stays open, so the caller receives nothing.
        dialog.click("btnok");
        assertEquals("没有选中行。", dialog.messages().get(0));
        assertFalse(dialog.isClosed());
        dialog.selectRows("entryentity", 0);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("entries", ((JSONObject) dialog.getReturnData()).get("number"));
    }
}
