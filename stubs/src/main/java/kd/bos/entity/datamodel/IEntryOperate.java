// Stand-in for the platform's entry operations of a data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEntryOperate {
    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey, DynamicObject rowData);
}
