/*
 * Checks that the record-storage form and its list keep to the record bill: the bill saved under
 * REC qualifies and the one saved under SRC does not. The form's target F7, the list's rows, the
 * list's target filter combo and its filter F7 are each checked against that one bill.
 */
package kd.taxc.tctb.formplugin.writeoff;

import static kd.taxc.tctb.formplugin.TestRecords.save;
import static kd.taxc.tctb.formplugin.writeoff.WfData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;

class WfRecordStorageTest {
    private DynamicObject rec;
    private DynamicObject src;

    @BeforeEach
    void setUp() {
        Host.reset();
        rec = bill(REC, "核销记录");
        src = bill(SRC, "源单");
    }

    @Test
    void targetPickerOffersOnlyBillsWithARecordEntry() {
        assertEquals(pks(rec), ids("bos_billmainentity",
                Host.open("tctb_wf_recordstorage").f7("targetobj").getListFilterParameter().getQFilters()));
    }

    @Test
    void theListItsTargetComboAndItsFilterF7KeepToRecordBills() {
        DynamicObject kept = save("tctb_wf_recordstorage", "targetobj", rec);
        // A storage saved over the source bill is hidden from the list.
        save("tctb_wf_recordstorage", "targetobj", src);
        ListView list = Host.openList("tctb_wf_recordstorage");
        assertEquals(pks(kept), pks(list.rows().toArray(new DynamicObject[0])));
        // The first common filter column is an enum combo with one item: the record bill's name as
        // the caption and its pk, as a string, as the value.
        CommonFilterColumn column = (CommonFilterColumn) list.getFilterContainer().getCommonFilterColumns().get(0);
        assertEquals("enum", column.getType());
        assertEquals(1, column.getComboItems().size());
        ComboItem item = column.getComboItems().get(0);
        assertEquals("核销记录", item.getCaption().getLocaleValue());
        assertEquals(String.valueOf(rec.getPkValue()), item.getValue());
        assertEquals(pks(rec), ids("bos_billmainentity", list.filterF7("targetobj.name")));
        // Fields other than the target name get no filters from filterF7.
        assertTrue(list.filterF7("number").isEmpty());
    }
}
