// Replacement for the sibling module kd.taxc.common: a field-tree strategy that offers every field
// but the listed keys.
package kd.taxc.common.strategy;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterStrategy implements IColsSelectStrategy {
    private final List<String> excludedKeys;

    public FilterStrategy(List<String> excludedKeys) {
        this.excludedKeys = excludedKeys;
    }

    @Override
    public boolean isSelect(IDataEntityProperty field) {
        return !excludedKeys.contains(field.getName());
    }
}
