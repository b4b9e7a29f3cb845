// Stand-in for the platform's search click of a list's filter panel: the values of the common filter fields.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchClickEvent extends EventObject {
    private final Map<String, List<Object>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Object>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    /** The values picked for a field: one value alone, a list when more, null when none. */
    public Object getFilterValue(String fieldName) {
        List<Object> values = filterValues.get(fieldName);
        if (values == null || values.isEmpty()) {
            return null;
        }
        return values.size() == 1 ? values.get(0) : new java.util.ArrayList<>(values);
    }
}
