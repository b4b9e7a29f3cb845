// Stand-in for the platform's tree node: id, parent id, text, long text, a data map, open / disabled
// flags and children; it goes through JSON and is searched by id or by text down to a given depth.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private String longText;
    private Object data;
    private boolean isOpened;
    private boolean disabled;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Removes the node with the id from anywhere below this node. */
    public void deleteChildNode(String nodeId) {
        if (children == null) {
            return;
        }
        children.removeIf(c -> nodeId.equals(c.getId()));
        children.forEach(c -> c.deleteChildNode(nodeId));
    }

    /** This node or the first node below it (at most maxLevel levels down) with the id, or null. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (maxLevel > 0 && children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, maxLevel - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds to the list this node and the nodes below it (at most maxLevel levels down) whose text contains the text. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String search, int maxLevel) {
        if (text != null && search != null && text.contains(search)) {
            list.add(this);
        }
        if (maxLevel > 0 && children != null) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(list, search, maxLevel - 1);
            }
        }
        return list;
    }
}
