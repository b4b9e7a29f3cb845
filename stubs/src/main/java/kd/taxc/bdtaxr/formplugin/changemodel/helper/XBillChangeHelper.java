// Replacement for the sibling module kd.taxc.bdtaxr: helpers of change bills. A change bill names the
// bill it changes in its header field "sourcebill"; entry rows that hold "entrychangetype" tell how
// they differ from the rows of that bill.
package kd.taxc.bdtaxr.formplugin.changemodel.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.enums.changemodel.BizChangeTypeEnum;

public class XBillChangeHelper {
    private static final String CHANGE_TYPE = "entrychangetype";

    /**
     * Marks the rows of the entry by their org (orgIdPath) against the source bill: an org new to it
     * is ADD, a kept org UNCHANGE. The source rows of the orgs no longer among orgIds are put back at
     * the end, marked DELETE. An entry whose rows hold no change type is left as it is.
     */
    public static void setEntryChangeType(IFormView view, String entryKey, String orgIdPath, List<String> orgIds) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (rows.getDynamicObjectType().getProperty(CHANGE_TYPE) == null) {
            return;
        }
        DynamicObject source = (DynamicObject) model.getValue("sourcebill");
        Map<String, DynamicObject> sourceRows = new LinkedHashMap<>();
        if (source != null) {
            for (DynamicObject row : source.getDynamicObjectCollection(entryKey)) {
                sourceRows.put(row.getString(orgIdPath), row);
            }
        }
        for (DynamicObject row : rows) {
            BizChangeTypeEnum type = sourceRows.containsKey(row.getString(orgIdPath)) ? BizChangeTypeEnum.UNCHANGE
                    : BizChangeTypeEnum.ADD;
            row.set(CHANGE_TYPE, type.getValue());
        }
        for (Map.Entry<String, DynamicObject> sourceRow : sourceRows.entrySet()) {
            if (!orgIds.contains(sourceRow.getKey())) {
                int index = model.createNewEntryRow(entryKey, sourceRow.getValue());
                model.getEntryRowEntity(entryKey, index).set(CHANGE_TYPE, BizChangeTypeEnum.DELETE.getValue());
            }
        }
    }
}
