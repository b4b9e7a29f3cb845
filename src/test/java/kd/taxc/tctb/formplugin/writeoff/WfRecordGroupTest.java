/*
 * Tests the record-group form. The scene limits the schemes that can be picked, the chosen schemes
 * fill the groupfield combo with the record fields of their types' targets, and they also limit
 * billtype to their enabled sort bill types. setUp saves a scheme whose sort rows hold BT1
 * (enabled) and BT2 (disabled), a second scheme of the same type outside the scene, and a scene
 * holding only the first scheme.
 */
package kd.taxc.tctb.formplugin.writeoff;

import static kd.taxc.tctb.formplugin.TestRecords.save;
import static kd.taxc.tctb.formplugin.writeoff.WfData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WfRecordGroupTest {
    private DynamicObject bt1;
    private DynamicObject scheme;
    private DynamicObject scene;

    @BeforeEach
    void setUp() {
        Host.reset();
        DynamicObject src = bill(SRC, "源单");
        bt1 = billType("BT1", src, "1");
        DynamicObject type = wfType(bill(REC, "核销记录"), bt1);
        scheme = saveWithRows("tctb_wf_scheme", "msmod_smsort", "sortbilltype",
                new DynamicObject[] {bt1, billType("BT2", src, "0")}, "writeofftype", type);
        // This scheme shares the type but is not in the scene, so it must never be offered.
        save("tctb_wf_scheme", "writeofftype", type);
        scene = saveWithRows("tctb_wf_scene", "wfsceneentry", "wfscheme", new DynamicObject[] {scheme});
    }

    @Test
    void sceneLimitsSchemesAndBillTypesAndAGroupHoldsSeveralRecordFields() {
        BaseView view = Host.open("tctb_wf_recordgroup");
        ComboEdit group = view.getControl("groupfield");
        // Both F7s are refused until a scene and a scheme are chosen, each with its own message.
        assertNull(view.f7("wfscheme"));
        assertNull(view.f7("billtype"));
        assertEquals(List.of("请先选择核销场景。", "请先选择核销方案。"), view.messages());
        view.edit("wfscene", scene.getPkValue());
        assertEquals(pks(scheme), ids("tctb_wf_scheme", view.f7("wfscheme").getListFilterParameter().getQFilters()));
        // A scene alone does not fill the combo; that only happens once a scheme is picked.
        assertTrue(group.getComboItems().isEmpty());

        // Row -1 picks into the header's multi-valued scheme field.
        view.pickF7("wfscheme", -1, scheme.getPkValue());
        Map<String, String> items = group.getComboItems().stream()
                .collect(Collectors.toMap(ComboItem::getValue, i -> i.getCaption().getLocaleValue()));
        // The combo values are field keys of the type's target bill, and the captions are their
        // names.
        assertEquals(Map.of("entry.wfamount", "核销金额", "entry.wfdate", "核销日期", "entry.wforg", "核销组织"), items);
        assertEquals(pks(bt1), ids("tctb_wf_billtype", view.f7("billtype").getListFilterParameter().getQFilters()));

        view.edit("billtype", bt1.getPkValue());
        // A multi-select combo value is stored with a leading and a trailing comma, while the list
        // shows the captions joined by commas without them.
        view.edit("groupfield", ",entry.wfamount,entry.wfdate,");
        SaveServiceHelper.save(new DynamicObject[] {view.getModel().getDataEntity()});
        assertEquals("核销金额,核销日期", Host.openList("tctb_wf_recordgroup").rows().get(0).getString("groupfield"));
        // Clearing the scene also clears the schemes, the bill type, the group value and the combo
        // items.
        view.edit("wfscene", null);
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("wfscheme")).isEmpty());
        assertNull(view.getModel().getValue("billtype"));
        assertNull(view.getModel().getValue("groupfield"));
        assertTrue(group.getComboItems().isEmpty());
    }

    @Test
    void schemesOfSeveralTargetsOfferAllTheirFieldsAndTheListCaptionsTheRecordsOwn() {
        // This scheme's type has no bill types, and its target is another bill whose fields are
        // added to the combo.
        DynamicObject other = save("tctb_wf_scheme", "writeofftype", wfType(bill("test_wf_record2", "冲销记录")));
        BaseView view = Host.open("tctb_wf_recordgroup");
        view.edit("wfscene", saveWithRows("tctb_wf_scene", "wfsceneentry", "wfscheme",
                new DynamicObject[] {scheme, other}).getPkValue());
        view.pickF7("wfscheme", -1, scheme.getPkValue(), other.getPkValue());
        // The values are sorted before comparing because the combo's order is not asserted; the
        // union holds four fields, wfqty among them.
        assertEquals(List.of("entry.wfamount", "entry.wfdate", "entry.wforg", "entry.wfqty"), ((ComboEdit) view
                .getControl("groupfield")).getComboItems().stream().map(ComboItem::getValue).sorted().collect(Collectors.toList()));

        view.pickF7("wfscheme", -1, scheme.getPkValue());
        // A value without surrounding commas is also captioned in the list.
        view.edit("groupfield", "entry.wfamount,entry.wfdate");
        SaveServiceHelper.save(new DynamicObject[] {view.getModel().getDataEntity()});
        assertEquals("核销金额,核销日期", Host.openList("tctb_wf_recordgroup").rows().get(0).getString("groupfield"));
    }
}
