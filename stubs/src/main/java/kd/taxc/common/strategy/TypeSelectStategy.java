// Replacement for the sibling module kd.taxc.common: a field-tree strategy that offers the fields of
// the sample's property type (a date sample also takes date-time fields, an org sample main-org fields).
package kd.taxc.common.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TypeSelectStategy implements IColsSelectStrategy {
    private final IDataEntityProperty typeSample;

    public TypeSelectStategy(IDataEntityProperty typeSample) {
        this.typeSample = typeSample;
    }

    @Override
    public boolean isSelect(IDataEntityProperty field) {
        return typeSample.getClass().isInstance(field);
    }
}
