// Stand-in for the platform's search click arguments: the common filter values and the scheme filter rows
// ({"FieldName": [..], "Compare": [..], "Value": [..]}).
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;
    private final List<Map<String, List<Object>>> schemeRows;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent, List<Map<String, List<Object>>> schemeRows) {
        this.searchClickEvent = searchClickEvent;
        this.schemeRows = schemeRows;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        values.put("schemefilter", schemeRows);
        return values;
    }

    /** The filter of the scheme rows on a field: the field is in their values (null without such rows). */
    public QFilter getQFilter(String fieldName) {
        List<Object> values = new ArrayList<>();
        for (Map<String, List<Object>> row : schemeRows) {
            if (fieldName.equals(row.get("FieldName").get(0))) {
                values.addAll(row.get("Value"));
            }
        }
        return values.isEmpty() ? null : new QFilter(fieldName, "in", values);
    }
}
