// Stand-in for the platform's client state of a tree: the focused, selected and checked nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {
    private final List<String> selectedNodeIds = new ArrayList<>();
    private final List<String> checkedNodeIds = new ArrayList<>();
    private String focusNodeId;

    public List<String> getSelectedNodeId() {
        return new ArrayList<>(selectedNodeIds);
    }

    public List<String> getCheckedNodeIds() {
        return new ArrayList<>(checkedNodeIds);
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    void select(List<String> ids) {
        selectedNodeIds.clear();
        selectedNodeIds.addAll(ids);
        focusNodeId = ids.isEmpty() ? null : ids.get(0);
    }

    void check(List<String> ids) {
        checkedNodeIds.clear();
        checkedNodeIds.addAll(ids);
    }

    void forget(List<String> ids) {
        selectedNodeIds.removeAll(ids);
        checkedNodeIds.removeAll(ids);
        if (ids.contains(focusNodeId)) {
            focusNodeId = null;
        }
    }
}
