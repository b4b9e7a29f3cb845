// Replacement for the sibling module kd.taxc.common: which fields a field-tree dialog offers.
package kd.taxc.common.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IColsSelectStrategy {
    /** Whether the field is offered. */
    boolean isSelect(IDataEntityProperty field);
}
