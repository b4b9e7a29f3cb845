// Stand-in for the platform's event of a tree node dragged under another parent.
package kd.bos.form.control.events;

public class TreeNodeDragEvent extends TreeNodeEvent {
    private final String targetParentId;

    public TreeNodeDragEvent(Object source, Object parentNodeId, Object nodeId, String targetParentId) {
        super(source, parentNodeId, nodeId);
        this.targetParentId = targetParentId;
    }

    public String getTargetParentId() {
        return targetParentId;
    }
}
