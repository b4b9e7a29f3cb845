/*
 * Tests the single-select field-tree dialog that a write-off type's bill-type row opens: what it
 * lists, and what OK or Cancel writes back to row 0. Setup saves a target bill and a bill type
 * over the source bill, then adds one row holding that bill type, so every picker has a bill to
 * list fields from. Each test clicks a name field to open the child dialog, reads or searches its
 * tree, and closes it before reading row 0.
 */
package kd.taxc.tctb.formplugin.writeoff;

import static kd.taxc.tctb.formplugin.writeoff.WfData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class ColsTreeSelectPluginTest {
    private BaseView view;

    @BeforeEach
    void openATypeWithABillRow() {
        Host.reset();
        view = Host.open("tctb_wf_type");
        view.edit("targetobj", bill(REC, "核销记录").getPkValue());
        view.invokeOperation("newentry");
        view.edit("wfbilltype", billType("BT1", bill(SRC, "源单"), "1").getPkValue(), 0);
    }

    @Test
    void typePickersOfferTheirFieldsAndOkWritesTheChosenOne() {
        view.click("datefieldname");
        assertEquals("选择“源单”字段", view.child().getFormShowParameter().getCaption());
        // Only the date fields are offered, in tree order, because keys walks the leaves depth
        // first.
        assertEquals(List.of("createtime", "auditdate", "bizdate"), keys(view));
        pick(view, "bizdate");
        assertEquals("业务日期", view.getModel().getValue("datefieldname", 0));
        assertEquals("bizdate", view.getModel().getValue("datefieldkey", 0));

        view.click("orgfieldname");
        assertEquals(List.of("org"), keys(view));
        // Cancel closes the dialog without writing, so the key keeps an empty string rather than
        // becoming null.
        view.child().click("cancel");
        assertNull(view.child());
        assertEquals("", view.getModel().getValue("orgfieldkey", 0));
    }

    @Test
    void searchStepsThroughTheMatchesAndOkReturnsTheFocusedField() {
        view.click("wffieldname");
        BaseView dialog = view.child();
        Search search = dialog.getControl("search");
        TreeView tree = dialog.getControl("tree");
        // Each entry of the same text moves the focus to the next match. With two matches, the
        // third entry reports that the search is finished and the fourth starts over at the first
        // match.
        String[] focused = new String[4];
        for (int i = 0; i < 4; i++) {
            search.userEnter("金额");
            focused[i] = tree.getTreeState().getFocusNodeId();
        }
        assertEquals("amount", focused[0]);
        assertEquals("billentry.price", focused[1]);
        assertEquals(List.of("已完成搜索。"), dialog.messages());
        assertEquals("amount", focused[3]);
        // A term with no match adds a not-found message, the second message so far.
        search.userEnter("税额");
        assertEquals("已完成搜索,没有找到搜索项。", dialog.messages().get(1));

        // In this single-select tree, OK returns the focused node and writes both its caption and
        // its key.
        dialog.click("ok");
        assertEquals("金额", view.getModel().getValue("wffieldname", 0));
        assertEquals("amount", view.getModel().getValue("wffieldkey", 0));
    }
}
