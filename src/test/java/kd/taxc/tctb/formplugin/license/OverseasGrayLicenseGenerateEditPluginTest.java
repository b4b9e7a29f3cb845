/*
 * Tests the overseas gray licence form. The tax category picker depends on the chosen taxation
 * system. "genlic" fills the license field only once tenant id, taxation system, tax category and
 * end date are all set, and it checks them in that order. Saving is refused until a licence has
 * been generated. One tax category per taxation system is saved before each test, so the picker's
 * filter can be seen to keep only the overseas one.
 */
package kd.taxc.tctb.formplugin.license;

import static kd.taxc.tctb.formplugin.license.LicenseData.OVERSEAS;
import static kd.taxc.tctb.formplugin.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.taxc.common.util.DateUtils;

class OverseasGrayLicenseGenerateEditPluginTest {
    private DynamicObject gst;

    @BeforeEach
    void data() {
        Host.reset();
        LicenseData.basics();
        // gst belongs to the overseas system and the other category to mainland, so only gst's pk
        // should pass the picker's filters.
        gst = save("bd_taxcategory", "name", "GST", "taxationsysid", OVERSEAS);
        save("bd_taxcategory", "name", "增值税", "taxationsysid", LicenseData.CHINA);
    }

    private static String last(BaseView view) {
        return view.messages().get(view.messages().size() - 1);
    }

    @Test
    void taxCategoryPickNeedsTheTaxationSystemAndListsOnlyItsCategories() {
        BaseView view = Host.open("tctb_overseas_graylicense");
        // With no taxation system chosen, the picker doesn't open: f7 returns null and a prompt is
        // shown.
        assertNull(view.f7("taxcategory"));
        assertEquals("请先选择税收制度。", last(view));

        view.edit("taxationsys", OVERSEAS);
        ListShowParameter f7 = view.f7("taxcategory");
        List<QFilter> filters = f7.getListFilterParameter().getQFilters();
        // Runs the picker's own QFilters against the store, so the test checks which records the
        // filter selects.
        List<Object> shown = Query.objects("bd_taxcategory", filters.toArray(new QFilter[0]), null).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Arrays.asList(gst.getPkValue()), shown);
    }

    @Test
    void licenceNeedsItsFourFieldsIsEncryptedAndMustExistBeforeSave() {
        BaseView view = Host.open("tctb_overseas_graylicense");
        // A save before any genlic is stopped with a message, and nothing reaches the store.
        view.invokeOperation("save");
        assertEquals("请先生成许可。", last(view));
        assertFalse(Store.exists("tctb_overseas_graylicense", view.getModel().getDataEntity().getPkValue()));

        // Each step holds a field, its value and the message genlic must show while that field is
        // still empty. The loop runs genlic, checks the message and that license stays "", then
        // fills the field. Each check is therefore reached only after every earlier field is set.
        Object[][] steps = {{"tenantid", "tenant-7", "请先输入租户id。"}, {"taxationsys", OVERSEAS, "请先选择税收制度。"},
            {"taxcategory", gst.getPkValue(), "请先选择税种。"}, {"enddate", DateUtils.stringToDate("2030-12-31"), "请先选择有效期止。"}};
        for (Object[] step : steps) {
            view.invokeOperation("genlic");
            assertEquals(step[2], last(view));
            assertEquals("", view.getModel().getValue("license"));
            view.edit((String) step[0], step[1]);
        }
        // With all four fields set, genlic succeeds without adding any message.
        int shown = view.messages().size();
        view.invokeOperation("genlic");
        assertEquals(shown, view.messages().size());
        String license = (String) view.getModel().getValue("license");
        // The generated licence is Base64 text that decodes to 256 bytes.
        assertEquals(256, Base64.getDecoder().decode(license).length);
        // Regenerating with a different tenant gives a different value, so the tenant id goes into
        // the licence.
        view.edit("tenantid", "tenant-8");
        view.invokeOperation("genlic");
        assertNotEquals(license, view.getModel().getValue("license"));

        // Now that license holds a value, the save goes through.
        view.invokeOperation("save");
        assertTrue(Store.exists("tctb_overseas_graylicense", view.getModel().getDataEntity().getPkValue()));
    }
}
