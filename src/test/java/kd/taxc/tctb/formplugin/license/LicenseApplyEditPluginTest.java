/*
 * Drives the licence application bill form through the test host in three ways: building a new
 * bill from the licence ids and group passed in as custom parameters, the two-step submit that
 * waits for an answer to its confirmation, and reopening a bill that was already saved. Each test
 * starts from Host.reset and LicenseData.basics, so the taxation systems and group 38 exist. The
 * licences a test needs are saved through LicenseData before the form opens.
 */
package kd.taxc.tctb.formplugin.license;

import static kd.taxc.tctb.formplugin.license.LicenseData.CHINA;
import static kd.taxc.tctb.formplugin.license.LicenseData.OVERSEAS;
import static kd.taxc.tctb.formplugin.license.LicenseData.license;
import static kd.taxc.tctb.formplugin.license.LicenseData.org;
import static kd.taxc.tctb.formplugin.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.base.BaseView;

class LicenseApplyEditPluginTest {
    /**
     * Organisation that owns every licence of a test; it is recreated before each test.
     */
    private DynamicObject org;

    @BeforeEach
    void data() {
        // Clears stored records and views, so data from an earlier test can't change the entry
        // counts asserted here.
        Host.reset();
        LicenseData.basics();
        org = org("Org A");
    }

    /**
     * Opens the bill in ADDNEW status with the chosen licence ids and group id as custom
     * parameters. Either one may be null or empty, to reach the failure path.
     */
    private static BaseView newBill(Object ids, Object groupId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tctb_license_apply");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("ids", ids);
        p.setCustomParam("groupid", groupId);
        return Host.open(p);
    }

    @Test
    void newBillIsFilledFromTheChosenLicencesAndAsksBeforeSubmit() {
        DynamicObject notAuthed = license(org, CHINA, "91A", "A");
        DynamicObject authed = license(org, OVERSEAS, "SG1", "B");
        // Rows follow the order of the ids list, so row 1 belongs to the overseas licence. The
        // group id "38" must be one that basics() saved, or group.name can't resolve.
        BaseView bill = newBill(Arrays.asList(notAuthed.getPkValue(), authed.getPkValue()), "38");

        assertEquals(2, bill.getModel().getEntryRowCount("entryentity"));
        DynamicObject row = bill.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals(org.getPkValue(), row.getDynamicObject("org").getPkValue());
        assertEquals("SG1", row.getString("unifiedsocialcode"));
        assertEquals("B", row.getString("applystatus"));
        // The expected name is the one basics() gave group 38: the name prefix followed by the id.
        assertEquals("分组38", row.getString("group.name"));
        assertEquals(authed.getPkValue(), row.getLong("licenseid"));
        assertEquals(OVERSEAS, row.getLong("taxsys.id"));
        // Each row's apply status is taken from its licence's status: "A" here, as row 1 took "B"
        // from the authorised licence.
        assertEquals("A", bill.getModel().getValue("applystatus", 0));

        // The first submit only shows a confirmation, so billstatus is still "A" right after it.
        bill.invokeOperation("submit");
        assertEquals("A", bill.getModel().getValue("billstatus"));
        String confirm = bill.messages().get(bill.messages().size() - 1);
        // Of the two rows, only the one in apply status "A" is counted as applying for
        // authorisation, which gives the 1 in the message.
        assertTrue(confirm.startsWith("审批申请单中有1个税号申请授权"), confirm);
        assertTrue(confirm.contains("。\r\n本次审批将注销{1}个税号"), confirm);
        assertTrue(confirm.endsWith("确定要提交吗？"), confirm);
        // Cancelling must leave nothing in the store, not even a saved draft.
        bill.answer(MessageBoxResult.Cancel);
        assertFalse(Store.exists("tctb_license_apply", bill.getModel().getDataEntity().getPkValue()));

        // The second attempt is confirmed with OK, and the bill as stored then has status "B".
        bill.invokeOperation("submit");
        bill.answer(MessageBoxResult.OK);
        assertEquals("B", Store.load("tctb_license_apply", bill.getModel().getDataEntity().getPkValue()).getString("billstatus"));
    }

    @Test
    void missingIdsOrGroupLeaveTheEntryEmptyWithAMessage() {
        // Two failure inputs: no ids at all, and a group id that is an empty string. Both must
        // give no rows and exactly one message.
        BaseView noIds = newBill(null, "38");
        BaseView noGroup = newBill(Arrays.asList(license(org, CHINA, "91A", "A").getPkValue()), "");
        for (BaseView bill : new BaseView[] {noIds, noGroup}) {
            assertEquals(0, bill.getModel().getEntryRowCount("entryentity"));
            assertEquals(Arrays.asList("初始化分录失败，请检查数据"), bill.messages());
        }
    }

    @Test
    void openingABillTakesTheLicencesCurrentCodesOrTheMainlandOrgsCode() {
        DynamicObject coded = license(org, OVERSEAS, "SG-OLD", "A");
        DynamicObject mainland = license(org, CHINA, "", "A");
        DynamicObject overseas = license(org, OVERSEAS, "", "A");
        save("bastax_taxorg", "org", org.getPkValue(), "unifiedsocialcode", "91ORG");
        // At save time the bill copies each licence's code: SG-OLD, an empty code, and another
        // empty code.
        DynamicObject saved = LicenseData.apply("A", "A", coded, mainland, overseas);
        // After the save, the licence's code and one bill row are changed. On opening, row 0 must
        // show the licence's new code, the mainland row with no code must take the tax org's
        // 91ORG, and the overseas row keeps its own KEPT.
        coded.set("unifiedsocialcode", "SG-NEW");
        Store.save(coded);
        saved.getDynamicObjectCollection("entryentity").get(2).set("unifiedsocialcode", "KEPT");
        Store.save(saved);

        BaseView bill = Host.open("tctb_license_apply", saved.getPkValue(), OperationStatus.EDIT);
        assertEquals("SG-NEW", bill.getModel().getValue("unifiedsocialcode", 0));
        assertEquals("91ORG", bill.getModel().getValue("unifiedsocialcode", 1));
        assertEquals("KEPT", bill.getModel().getValue("unifiedsocialcode", 2));
        // Values refreshed on opening must not mark the model as changed.
        assertFalse(bill.getModel().getDataChanged());
    }
}
