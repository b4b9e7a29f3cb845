/*
 * Exercises the licence application list in three ways: submitting several selected bills behind
 * one confirmation, refusing an audit over bills whose apply statuses differ, and showing each
 * entry row's licence code as it is now. Before each test two licences of one org are saved. Bills
 * over them are built with LicenseData.apply, so their bill and apply statuses are set directly.
 */
package kd.taxc.tctb.formplugin.license;

import static kd.taxc.tctb.formplugin.license.LicenseData.CHINA;
import static kd.taxc.tctb.formplugin.license.LicenseData.apply;
import static kd.taxc.tctb.formplugin.license.LicenseData.license;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

class LicenseApplyListPluginTest {
    private DynamicObject first;
    private DynamicObject second;

    @BeforeEach
    void data() {
        Host.reset();
        LicenseData.basics();
        DynamicObject org = LicenseData.org("Org A");
        first = license(org, CHINA, "91A", "A");
        second = license(org, CHINA, "91B", "B");
    }

    /**
     * Reads the status back from the store, so the assertions see what was persisted and not the
     * object held in memory.
     */
    private static String status(DynamicObject bill) {
        return Store.load("tctb_license_apply", bill.getPkValue()).getString("billstatus");
    }

    @Test
    void submitAsksWithTheCountOfSavedBillsAndRunsOnYes() {
        // The message counts 2, the two rows of the bill still in "A". It is not 3, so the single
        // row of the bill already in "B" isn't counted.
        DynamicObject saved = apply("A", "A", first, second);
        DynamicObject submitted = apply("B", "A", first);
        ListView list = Host.openList("tctb_license_apply");
        list.select(saved.getPkValue(), submitted.getPkValue());

        list.invokeOperation("submit");
        assertEquals("A", status(saved));
        assertEquals(Arrays.asList("审批申请单中有2个税号申请授权，授权后将无法修改税号，请确保税号的准确性。确定要提交吗？"), list.messages());
        // Only the answer Yes runs the submit, moving the saved bill from "A" to "B".
        list.answer(MessageBoxResult.Yes);
        assertEquals("B", status(saved));
    }

    @Test
    void selectionMixingApplyStatusesIsRefused() {
        DynamicObject grant = apply("A", "A", first);
        DynamicObject cancel = apply("A", "B", second);
        ListView list = Host.openList("tctb_license_apply");
        list.select(grant.getPkValue(), cancel.getPkValue());

        // The mixed-status check stops the operation before any confirmation, so nothing is
        // pending and the grant bill keeps "A".
        list.invokeOperation("audit");
        assertEquals(Arrays.asList("请选择相同申请状态的数据执行此操作。"), list.messages());
        assertFalse(list.hasPendingConfirm());
        assertEquals("A", status(grant));
    }

    @Test
    void eachEntryRowShowsItsLicencesCurrentCode() {
        apply("A", "A", first, second);
        // The licence's code changes only after the bill has copied "91B", so the list must read
        // the licence itself to show "91B-NEW".
        second.set("unifiedsocialcode", "91B-NEW");
        Store.save(second);

        List<String> codes = Host.openList("tctb_license_apply").listData().stream()
                .map(r -> r.getString("entryentity.unifiedsocialcode")).collect(Collectors.toList());
        assertEquals(Arrays.asList("91A", "91B-NEW"), codes);
    }
}
