/*
 * Tests the licence overview form. When it opens, it counts licences by status and lists apps and
 * features in a grid. Its addapply and cancelapply operations check the selected licences before
 * opening an application bill. Org A has a tax org with code 91A but no licence saved here, and
 * each test saves its licences under Org B. run() selects rows in the embedded bill list, runs an
 * operation and returns the newest message.
 */
package kd.taxc.tctb.formplugin.license;

import static kd.taxc.tctb.formplugin.license.LicenseData.CHINA;
import static kd.taxc.tctb.formplugin.license.LicenseData.OVERSEAS;
import static kd.taxc.tctb.formplugin.license.LicenseData.license;
import static kd.taxc.tctb.formplugin.license.LicenseData.org;
import static kd.taxc.tctb.formplugin.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;

class TctbLicenseFromNewPluginTest {
    private DynamicObject orgB;

    @BeforeEach
    void data() {
        Host.reset();
        LicenseData.basics();
        save("bastax_taxorg", "org", org("Org A").getPkValue(), "unifiedsocialcode", "91A");
        orgB = org("Org B");
    }

    /**
     * Returns null when no message was shown, which is how a successful operation is told apart
     * from a refused one.
     */
    private static String run(BaseView view, String op, DynamicObject... licenses) {
        ((BillList) view.getControl("billlistap")).select(Arrays.stream(licenses).map(DynamicObject::getPkValue).toArray());
        view.invokeOperation(op);
        return view.messages().isEmpty() ? null : view.messages().get(view.messages().size() - 1);
    }

    @Test
    void openingSyncsAndCountsTheLicencesAndListsTheAppsAndFeatures() {
        license(orgB, CHINA, "91B", "B");
        license(orgB, OVERSEAS, "SG-C", "C");
        license(orgB, OVERSEAS, "SG-D", "D");
        // Three current-version licences in statuses B, C and D, plus one more B row saved with
        // ver "1.0".
        save("tctb_license_from", "orgid", orgB.getPkValue(), "taxsys", CHINA, "unifiedsocialcode", "OLD",
                "licensestatus", "B", "ver", "1.0", "group", 38L);
        // Group 3802 numbered TCVAT is the app that appears as grid row 1.
        save("tctb_license_group", "id", 3802L, "number", "TCVAT", "name", "增值税");
        BaseView view = Host.open("tctb_license_from_new");

        Object[] counts = {view.getModel().getValue("statusall"), view.getModel().getValue("statusauthed"),
            view.getModel().getValue("statusnotauth"), view.getModel().getValue("statuscancel"),
            view.getModel().getValue("statusexception"), view.getModel().getValue("allnum"), view.getModel().getValue("leftnum")};
        // statusall is 4 and the bill list has 4 rows, though only three current licences were
        // saved, so opening adds one not-authorised row. statusauthed is 1 although two B rows
        // exist, so the 1.0 row isn't counted. leftnum -1 equals allnum 0 minus that one
        // authorised licence.
        assertEquals(Arrays.asList(4, 1, 1, 1, 1, 0, -1), Arrays.asList(counts));
        assertTrue(view.getControl("notifyflag").isVisible());
        // The grid's four rows split into three apps and one feature, none of them bought: hence
        // 0/3 and 0/1.
        assertEquals("0/3", view.getModel().getValue("appinfo"));
        assertEquals("0/1", view.getModel().getValue("featureinfo"));
        assertEquals(4, ((BillList) view.getControl("billlistap")).rows().size());

        List<Object> grid = ((DataGrid) view.getControl("datagridap")).bindData();
        assertEquals(4, grid.size());
        // Values follow the field order that row() reads: seqs, simple code, name, type, status,
        // version, end date.
        assertEquals(Arrays.asList(2, "TCVAT", "增值税", "应用", "未购买", "2.0", ""), row(grid, 1));
        assertEquals(Arrays.asList(4, "TXGS", "全球化套件", "特性", "未购买", "2.0", ""), row(grid, 3));

        license(orgB, CHINA, "91E", "B");
        view.invokeOperation("refresh");
        // One more authorised licence, seen after refresh, takes leftnum to 0 − 2 = -2.
        assertEquals(-2, view.getModel().getValue("leftnum"));
        // cancel closes the form itself.
        view.invokeOperation("cancel");
        assertTrue(view.isClosed());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> row(List<Object> grid, int i) {
        Map<String, Object> r = (Map<String, Object>) grid.get(i);
        return Arrays.asList(r.get("seqs"), r.get("simplecode"), r.get("name"), r.get("type"), r.get("status"),
                r.get("version"), r.get("enddate"));
    }

    @Test
    void applyChecksRunInOrderUpToTheLicenceServersRefusal() {
        DynamicObject china = license(orgB, CHINA, "91N", "A");
        DynamicObject overseas = license(orgB, OVERSEAS, "SG-N", "D");
        DynamicObject authed = license(orgB, CHINA, "91B", "B");
        BaseView view = Host.open("tctb_license_from_new");

        // The status checks come first and end each message with a newline. addapply refuses the B
        // licence, and cancelapply refuses the A one.
        assertEquals("仅未授权或授权异常的数据可提交授权申请，税号“91B”不符合条件。\n", run(view, "addapply", china, authed));
        assertEquals("仅已授权的数据可提交注销申请，税号“91N”不符合条件。\n", run(view, "cancelapply", china, authed));
        // After the status checks come an empty selection and then mixed taxation systems.
        assertEquals("请先选择“税号清单”中的记录。", run(view, "addapply"));
        assertEquals("请选择相同税制的数据发起许可授权申请。", run(view, "addapply", china, overseas));
        // The overseas system is refused while it has no tax category. Saving GST moves the
        // failure on to the licence server, which names taxc_globalsuite for overseas and group id
        // 38 for mainland.
        assertEquals("暂未支持当前税制：{新加坡}的税务管理，敬请期待。", run(view, "addapply", overseas));
        save("bd_taxcategory", "name", "GST", "taxationsysid", OVERSEAS);
        assertEquals("许可服务未授予“taxc_globalsuite”的许可：未购买。", run(view, "addapply", overseas));
        assertEquals("许可服务未授予“38”的许可：未购买。", run(view, "addapply", china));
        assertTrue(view.shownForms().isEmpty());
    }

    @Test
    void cancelApplyOpensTheApplyBillWithTheAuthorisedLicences() {
        DynamicObject authed = license(orgB, CHINA, "91B", "B");
        BaseView view = Host.open("tctb_license_from_new");

        // A cancelapply that passes shows no message and opens the application bill as a child
        // view, with one row in apply status B carrying the licence's code.
        assertNull(run(view, "cancelapply", authed));
        BaseView bill = view.child();
        assertEquals("tctb_license_apply", bill.getFormId());
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals("B", bill.getModel().getValue("applystatus", 0));
        assertEquals("91B", bill.getModel().getValue("unifiedsocialcode", 0));

        view.invokeOperation("viewapply");
        // viewapply adds a second shown form, a list of application bills.
        assertEquals("tctb_license_apply", ((ListShowParameter) view.shownForms().get(1)).getBillFormId());
    }
}
