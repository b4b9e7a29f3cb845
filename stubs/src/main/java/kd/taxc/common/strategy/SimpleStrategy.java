// Replacement for the sibling module kd.taxc.common: a field-tree strategy that offers every field.
package kd.taxc.common.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SimpleStrategy implements IColsSelectStrategy {
    @Override
    public boolean isSelect(IDataEntityProperty field) {
        return true;
    }
}
